/*
 * Reuses the stored identifier when there is one, otherwise starts an HTTP lookup; either way the
 * context, which must implement LsidHandler, receives it.
 */
package jp.co.obraria.android.ls.round.id;

import android.content.Context;
import android.net.Uri;

import jp.co.obraria.android.ls.round.Device;
import jp.co.obraria.android.ls.round.http.Http;
import jp.co.obraria.android.ls.round.storage.Reader;

/**
 * LSID取得
 * - 保存済みのLSIDを読み込む
 * なければ
 * - REST APIでLS番号を取得
 */
public class Generator {

    public static final void generate(Context context, Encoder encoder, final Contents contents) {
        Identify identify = Reader.read(context);
        if( identify.isEmpty() ) {
            Device device = new Device(context, encoder);
            // The lookup runs asynchronously, so on this branch generate returns before the
            // handler is called.
            new Http(context, device, contents).execute( new Uri.Builder[]{});
        } else {
            ((LsidHandler) context).onGenerateIdentify(identify);
        }
    }
}
