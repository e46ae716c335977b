/*
 * Gives the identifier package its own Codec type and adds nothing to Codec.
 */
package jp.co.obraria.android.ls.round.id;

import jp.co.obraria.app.android.lib.commons.security.popgate.Codec;

public class Encoder extends Codec {
}
