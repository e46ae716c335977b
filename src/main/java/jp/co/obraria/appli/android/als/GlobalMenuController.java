/*
 * Builds a native-view navigation bar over the cocos2d-x activity and pins it to the bottom of the
 * screen. The whole bar is scaled so that the frame image spans the device width. The static
 * methods post work to the UI thread and act on one shared instance in currentController.
 * showGlobalMenu creates that instance the first time it runs; until then, every other static
 * method returns without doing anything. Button taps and the reload tap are passed to the native
 * functions transitionScene and reloadWebView. Each button's tag tells which of the five images
 * was pressed.
 */
package jp.co.obraria.appli.android.als;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxHelper;

//==============================================================
//	GlobalMenuController
//==============================================================
public class GlobalMenuController {
    
    //==================================================
    //==============  Constants declare Start  =========
    //==================================================
    
    private static final int BASE_TAG_GLOBAL_MENU_BUTTON = 1000;
    
    /**
     * Asset folder prefix that every image name below is appended to when opened.
     */
    public static final String GLOBAL_MENU_RESOURCE_PATH = "md/globalMenu/";
    
    /**
     * Unscaled pixels by which the next button is pulled left to overlap the one just placed,
     * indexed like GLOBAL_MENU_BUTTON_NAMES. The last entry is 0 because no button follows it.
     */
    public static final int[] GLOBAL_MENU_ADJUST_WIDTH = new int[] { 20, 48, 48, 20, 0 };
    
    /**
     * Insert position passed to addView, not a layer number. Inserting 0,0,1,0,0 in turn leaves
     * the children as [gacha, collection, shop, mypage, event]; later children
     * draw on top, so event is topmost and mypage covers shop.
     */
    public static final int[] GLOBAL_MENU_Z_ORDER = new int[] { 0, 0, 1, 0, 0 };
    
    /**
     * Array index i gives the button tag 1001 + i, so event = 1001, shop = 1002, mypage = 1003,
     * collection = 1004 and gacha = 1005.
     */
    public static final String[] GLOBAL_MENU_BUTTON_NAMES = new String[] { "navi_event.png", "navi_shop.png", 
                                                                            "navi_mypage.png", "navi_collection.png", 
                                                                            "navi_gacha.png" };
    
    public static final String GLOBAL_MENU_FRAME_IMAGE_NAME = "navi_frame.png";
    public static final String GLOBAL_MENU_BG_IMAGE_NAME = "navi_bg.png";
    public static final String GLOBAL_MENU_RELOAD_BUTTON_NAME = "reload.png";
    public static final String GLOBAL_MENU_DURNING_EVENT_IMAGE_NAME = "navi_event_flag.png";
    
    //==================================================
    //==============  Constants declare End  ===========
    //==================================================
    
    //==================================================
    //==============  Scene change function declare Start  =========
    //==================================================
    
    public static native void transitionScene(int sceneId);
    
    /**
     * Declared native, so the implementation is reached through JNI; both native calls are made
     * from click listeners on the UI thread.
     */
    public static native void reloadWebView();
    
    //==================================================
    //==============  Scene change function declare End  ===========
    //==================================================
    
    //==================================================
    //==============  Properties declare Start  =========
    //==================================================
    
    private FrameLayout m_contentLayout  =   null;
    
    /**
     * Holds only the five button views, which is why the enable methods cast each child to
     * ImageView.
     */
    private RelativeLayout m_globalMenuLayout  =   null;
    private ImageView m_reloadButtonView    =   null;
    /**
     * Flag image added hidden; it is toggled by showIconOfDurningEvent and hideIconOfDurningEvent.
     */
    private ImageView m_durningEventView    =   null;
    
    /**
     * Shared instance created by showGlobalMenu. Every static method reads it on the UI thread, so
     * it is not read concurrently from another thread.
     */
    public static GlobalMenuController currentController  =   null;
    
    //==================================================
    //==============  Properties declare End  ===========
    //==================================================
    
    //==================================================
    //==============  Public Methods declare Start  =========
    //==================================================
    
    public GlobalMenuController(final int deviceWidth, final int deviceHeight, 
                                                        final AppActivity appActivity) {
        // Children of this FrameLayout are added in this order: background, button layout, frame,
        // reload button, event flag. Later children draw on top, so the frame covers the buttons,
        // and reload and the flag sit above everything.
        this.m_contentLayout = new FrameLayout(appActivity);
        
        // Get Global Menu images from assets
        InputStream inputStream = null;
        int i = 0;
        Bitmap[] buttonImageArray   =   new Bitmap[GLOBAL_MENU_BUTTON_NAMES.length];
        // A button whose asset fails to open is logged and leaves a null slot in buttonImageArray.
        for(i = 0; i < GLOBAL_MENU_BUTTON_NAMES.length; i++) {
            String buttonName   =   GLOBAL_MENU_BUTTON_NAMES[i];
            try {
                inputStream =   appActivity.getResources().getAssets().
                                        open(GLOBAL_MENU_RESOURCE_PATH + buttonName);
                final Bitmap bitmap =   BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                
                buttonImageArray[i] =   bitmap;
            } catch(IOException e) {
                Log.d("Assets", "Error");
            }
        }
        
        
        // Get Global Menu frame images from assets
        Bitmap frameImage   =   null;
        try {
            inputStream =   appActivity.getResources().getAssets().
                                        open(GLOBAL_MENU_RESOURCE_PATH + 
                                                    GLOBAL_MENU_FRAME_IMAGE_NAME);
            frameImage =   BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch(IOException e) {
            Log.d("Assets", "Error");
        }
        
        
        // Scale factor used for every image in the bar. Example: a 1080-pixel-wide device and a
        // 640-pixel frame give 1.6875.
        float requireRatio  =   ((float)deviceWidth / (float)frameImage.getWidth());
        
        // Height of the bar on screen. Example: a 100-pixel frame at ratio 1.6875 gives 168.
        int globalMenuHeight    =   (int)(((float)frameImage.getHeight()) * requireRatio);
        
        
        // Get bg image from asset
        Bitmap bgImage  =   null;
        try {
            inputStream =   appActivity.getResources().getAssets().
                                        open(GLOBAL_MENU_RESOURCE_PATH + 
                                                    GLOBAL_MENU_BG_IMAGE_NAME);
            bgImage =   BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch(IOException e) {
            Log.d("Assets", "Error");
        }
        // Create the GlobalMenu's bg image view with coordinate on CoordinateScreen
        final ImageView bgView  =   this.createGlobalMenuFrame(bgImage, deviceWidth, requireRatio, 
                                                            appActivity);
        // Append to GlobalMenu container
        this.m_contentLayout.addView(bgView);
        
        
        this.m_globalMenuLayout = new RelativeLayout(appActivity);
        
        int buttonDrawingPositionX  =   0;
        // Create the GlobalMenu's button image view with coordinate on CoordinateScreen
        for(i = 0; i < buttonImageArray.length; i++) {
            // Buttons are placed left to right in array order; only the insertion index from
            // GLOBAL_MENU_Z_ORDER changes which one draws on top.
            final Bitmap buttonImage    =   buttonImageArray[i];
            
            final ImageView buttonView  =   this.createGlobalMenuButton(buttonImage, requireRatio, 
                                                                                appActivity);
            // Have tag number for recognizing the button  
            buttonView.setTag(i + 1 + BASE_TAG_GLOBAL_MENU_BUTTON);
            
            buttonView.setX(buttonDrawingPositionX);
            // Bottom-aligns each button in the bar, so taller buttons stick up further inside it.
            buttonView.setY((float)globalMenuHeight - (float)buttonImage.getHeight() * requireRatio);
            
            this.m_globalMenuLayout.addView(buttonView, GLOBAL_MENU_Z_ORDER[i]);
            final float adjustWidth =   ((float)GlobalMenuController.GLOBAL_MENU_ADJUST_WIDTH[i]) * 
                                                                                    requireRatio;
            // Compound assignment to an int truncates. Example: a 200-pixel button and adjust 20
            // at ratio 1.5 move x forward by 300 - 30 = 270, so the next button overlaps by 30.
            buttonDrawingPositionX  +=  ((float)buttonImage.getWidth() * requireRatio) - 
                                                                                adjustWidth;
        }
        
        final FrameLayout.LayoutParams lytpGlobalMenu =  new FrameLayout.LayoutParams( 
                                        FrameLayout.LayoutParams.MATCH_PARENT, 
                                        FrameLayout.LayoutParams.MATCH_PARENT);
        
        // The button layout fills the content layout, so the button X and Y values are measured
        // from the top-left of the bar.
        this.m_globalMenuLayout.setLayoutParams(lytpGlobalMenu);
        
        this.m_contentLayout.addView(this.m_globalMenuLayout);
        
        
        // Create the GlobalMenu's frame image view with coordinate on CoordinateScreen
        final ImageView frameView   =   this.createGlobalMenuFrame(frameImage, deviceWidth, requireRatio, 
                                appActivity);
        // Append to GlobalMenu container
        this.m_contentLayout.addView(frameView);
        
        
        // Reload button function
        this.m_reloadButtonView =   this.createReloadButton(deviceWidth, requireRatio, appActivity);
        this.m_contentLayout.addView(this.m_reloadButtonView);
        this.m_durningEventView =   this.createDurningEventView(requireRatio, appActivity);
        // Hidden with GONE, so it takes no space until showIconOfDurningEvent makes it visible.
        this.m_durningEventView.setVisibility(View.GONE);
        this.m_contentLayout.addView(this.m_durningEventView);
        
        // position setting
        final int totalHeight = deviceHeight - globalMenuHeight;
        final FrameLayout.LayoutParams lytpLayout = new FrameLayout.LayoutParams(deviceWidth, totalHeight); 
        // The top margin puts the bar's top edge at deviceHeight - globalMenuHeight. Example: 1920
        // - 168 = 1752.
        lytpLayout.setMargins(0, deviceHeight - globalMenuHeight, deviceWidth, 0);
        lytpLayout.gravity  =   Gravity.NO_GRAVITY;
        appActivity.addContentView(m_contentLayout, lytpLayout);
    }
    
    public static void showGlobalMenu(final int deviceWidth, final int deviceHeight, final AppActivity appActivity) {
        // Can be called from any thread; the work is posted to the cocos2d-x activity's UI thread.
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // If GlobalMenu don't create now
                if (GlobalMenuController.currentController == null) {
                    // Width, height and activity are used only on this first call; later calls
                    // just re-show the existing bar.
                    GlobalMenuController.currentController  =   new GlobalMenuController(deviceWidth, deviceHeight, 
                                                                    appActivity) ;
                }
                
                // Bring GlobalMenu frame to front and show it
                GlobalMenuController.currentController.m_contentLayout.bringToFront();
                GlobalMenuController.currentController.m_contentLayout.setVisibility(View.VISIBLE);
                GlobalMenuController.currentController.m_contentLayout.setEnabled(true);
            }
        });
    }
    
    public static void hideGlobalMenu(final AppActivity appActivity) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // If GlobalMenu don't exist
                if (GlobalMenuController.currentController == null) {
                    return;
                }
                
                // hide GlobalMenu frame
                GlobalMenuController.currentController.m_contentLayout.setVisibility(View.GONE);
                // GONE removes the whole bar from layout, including the reload button and the
                // event flag.
                GlobalMenuController.currentController.m_contentLayout.setEnabled(false);
            }
        });
    }
    
    public static void changeEnableOfAllButtons(final boolean isEnabled) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // If GlobalMenu don't exist
                if (GlobalMenuController.currentController == null) {
                    return;
                }
                
                final RelativeLayout buttonLayout   =   GlobalMenuController.
                                                            currentController.m_globalMenuLayout;

                // Acts only on the five menu buttons, not on the reload button; disabled buttons
                // are drawn at half opacity.
                for(int i = 0; i < buttonLayout.getChildCount(); i++) {
                    final ImageView button  =   (ImageView)buttonLayout.getChildAt(i);
                    
                    button.setEnabled(isEnabled);
                    
                    if (isEnabled == true) {
                        button.setAlpha(1.0f);
                    } else {
                        button.setAlpha(0.5f);
                    }
                }
            }
        });
    }
    
    public static void changeEnableOfSpecifiedButtons(final int buttonsIndex) {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // If GlobalMenu don't exist
                if (GlobalMenuController.currentController == null) {
                    return;
                }
                
                final RelativeLayout buttonLayout   =   GlobalMenuController.
                                                            currentController.m_globalMenuLayout;

                // Matches by tag, not by child position, because GLOBAL_MENU_Z_ORDER inserts the
                // children out of array order. Example: buttonsIndex 2 enables only mypage (tag
                // 1003) and dims the other four; an index outside 0 to 4 disables all five.
                for(int i = 0; i < buttonLayout.getChildCount(); i++) {
                    final ImageView buttonView  =   (ImageView)buttonLayout.getChildAt(i);
                    final int buttonTagNumber   =   Integer.parseInt(buttonView.getTag().toString()) - 
                                                                1001;
                    if (buttonTagNumber == buttonsIndex) {
                        buttonView.setEnabled(true);
                        buttonView.setAlpha(1.0f);
                    } else {
                        buttonView.setEnabled(false);
                        buttonView.setAlpha(0.5f);
                    }
                }
            }
        });
    }
    
    /**
     * Shows the flag without touching the rest of the bar, so it stays hidden while the bar itself
     * is hidden.
     */
    public static void showIconOfDurningEvent() {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // If GlobalMenu don't exist
                if (GlobalMenuController.currentController == null) {
                    return;
                }
                
                GlobalMenuController.currentController.m_durningEventView.setVisibility(View.VISIBLE);
            }
        });
    }
    
    public static void hideIconOfDurningEvent() {
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // If GlobalMenu don't exist
                if (GlobalMenuController.currentController == null) {
                    return;
                }
                
                GlobalMenuController.currentController.m_durningEventView.setVisibility(View.GONE);
            }
        });
    }
    
    //==================================================
    //==============  Public Methods declare End  ===========
    //==================================================
    
    //==================================================
    //==============  Private Methods declare Start  ==============
    //==================================================
    
    private ImageView createGlobalMenuFrame(final Bitmap frameImage, final int deviceWidth, 
                                            final float requireRatio, final AppActivity appActivity) {
        final ImageView frameView   =   new ImageView(appActivity);
        frameView.setImageBitmap(frameImage);
        
        // Scales the image by requireRatio. For the frame this makes the width about deviceWidth,
        // because requireRatio was derived from the frame's own width.
        final int convertedWidth    =   (int)((float)frameImage.getWidth() * requireRatio);
        final int convertedHeight   =   (int)((float)frameImage.getHeight() * requireRatio);
        
        final FrameLayout.LayoutParams lytpFrame    =   new FrameLayout.LayoutParams(convertedWidth, 
                                                                convertedHeight);
        lytpFrame.setMargins(0, 0, convertedWidth, convertedHeight);
        
        frameView.setLayoutParams(lytpFrame);
        
        return frameView;
    }
    
    private ImageView createGlobalMenuButton(final Bitmap buttonImage, final float requireRatio, 
                                                final AppActivity appActivity) {
        
        // Builds one menu button: press feedback from the touch listener, scene change from the
        // click listener, and a scaled size.
        final ImageView buttonView  =   new ImageView(appActivity);
        buttonView.setImageBitmap(buttonImage);
        buttonView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final ImageView buttonView  =   (ImageView)v;
                
                // ACTION_MASK strips the pointer-index bits, so multi-touch variants of the events
                // match these cases.
                switch(event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Semi-transparent black filter darkens the button while it is pressed; UP
                        // or CANCEL removes it.
                        buttonView.setColorFilter(0x88000000);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        buttonView.setColorFilter(null);
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_HOVER_MOVE:
                    default:
                        break;
                }
                
                // Returning false leaves the event unconsumed, so the view's own click handling
                // still runs and onClick fires.
                return false;
            }
        });
        buttonView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Change scene by the button's tag number
                final int buttonTag =   Integer.parseInt(v.getTag().toString());
                
                // The tag is 1001 to 1005, as set in the constructor.
                GlobalMenuController.transitionScene(buttonTag);
            }
        });
        
        final int convertedWidth    =   (int)((float)buttonImage.getWidth() * requireRatio);
        final int convertedHeight   =   (int)((float)buttonImage.getHeight() * requireRatio);
        
        final FrameLayout.LayoutParams lytpButton   =   new FrameLayout.LayoutParams(convertedWidth, 
                                                                convertedHeight);
        buttonView.setLayoutParams(lytpButton);
        
        return buttonView;
    }
    
    private ImageView createReloadButton(final int deviceWidth, final float requireRatio, 
                                                final AppActivity appActivity) {
        
        // If the asset fails to open, the catch leaves this view with no image, listeners or
        // layout params, and it is still returned and added.
        final ImageView reloadButtonView    =   new ImageView(appActivity);
        
        try {
            final InputStream inputStream   =   appActivity.getResources().getAssets().
                                            open(GlobalMenuController.GLOBAL_MENU_RESOURCE_PATH + 
                                            GlobalMenuController.GLOBAL_MENU_RELOAD_BUTTON_NAME);
            final Bitmap buttonImage    =   BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            
            reloadButtonView.setImageBitmap(buttonImage);
            reloadButtonView.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final ImageView buttonView  =   (ImageView)v;
                    
                    switch(event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            buttonView.setColorFilter(0x88000000);
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            buttonView.setColorFilter(null);
                            break;

                        case MotionEvent.ACTION_POINTER_DOWN:
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_HOVER_MOVE:
                        default:
                            break;
                    }
                    
                    return false;
                }
            });
            reloadButtonView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Execute reload URL
                    GlobalMenuController.reloadWebView();
                }
            });
            
            final int convertedWidth    =   (int)((float)buttonImage.getWidth() * requireRatio);
            final int convertedHeight   =   (int)((float)buttonImage.getHeight() * requireRatio);
            
            final FrameLayout.LayoutParams lytpButton   =   new FrameLayout.LayoutParams(convertedWidth, 
                                                                    convertedHeight);
            // A left margin of deviceWidth minus the button width aligns the button with the right
            // edge of the bar, at the top.
            lytpButton.setMargins(deviceWidth - convertedWidth, 0, deviceWidth, convertedHeight);
            
            reloadButtonView.setLayoutParams(lytpButton);
            
        } catch(IOException e) {
            Log.d("Assets", "Error");
        }
        
        return reloadButtonView;
    }
    
    private ImageView createDurningEventView(final float requireRatio, final AppActivity appActivity) {
        // Same failure behaviour as the reload button: on IOException an empty ImageView is
        // returned.
        final ImageView durningEventView    =   new ImageView(appActivity);
        
        try {
            final InputStream inputStream   =   appActivity.getResources().getAssets().
                                            open(GlobalMenuController.GLOBAL_MENU_RESOURCE_PATH + 
                                            GlobalMenuController.GLOBAL_MENU_DURNING_EVENT_IMAGE_NAME);
            final Bitmap viewImage    =   BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            
            durningEventView.setImageBitmap(viewImage);
            
            final int convertedWidth    =   (int)((float)viewImage.getWidth() * requireRatio);
            final int convertedHeight   =   (int)((float)viewImage.getHeight() * requireRatio);
            
            final FrameLayout.LayoutParams lytpButton   =   new FrameLayout.LayoutParams(convertedWidth, 
                                                                    convertedHeight);
            
            // Top offset of 20 pixels, scaled with the bar. The left margin of 30 below is not
            // scaled.
            final int convertedY    =   (int)(20.0f * requireRatio);
            
            lytpButton.setMargins(30, convertedY, convertedWidth, convertedHeight);
            
            durningEventView.setLayoutParams(lytpButton);
            
        } catch(IOException e) {
            Log.d("Assets", "Error");
        }
        
        return durningEventView;
    }
    
    //==================================================
    //==============  Private Methods declare End  ==============
    //==================================================
    
}
