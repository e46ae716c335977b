/*
 * Groups four single-method callback interfaces for a dialog's agree, decline, cancel and dismiss
 * events, so a caller can implement just the ones it needs.
 */
package jp.co.obraria.android.minors;

public class MinorsDialogListener {
    /**
     * 同意ボタンが押された際に実行されるインターフェイス
     */
    public interface OnAgreeListener {
        public void onAgree();
    }

    /**
     * 拒否ボタンが押された際に実行されるインターフェイス
     */
    public interface OnDeclineListener {
        public void onDecline();
    }

    /**
     * キャンセルボタンが押された際に実行されるインターフェイス
     */
    public interface OnCancelListener {
        public void onCancel();
    }

    /**
     * ダイアログがDismissされた際に実行されるインターフェイス
     */
    public interface OnDismissListener {
        public void onDismiss();
    }
}
