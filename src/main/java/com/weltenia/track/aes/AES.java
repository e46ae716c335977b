package com.weltenia.track.aes;

import com.weltenia.crypto.aes.WelteniaAES;

/**
 * Adds no members and behaves exactly as WelteniaAES under this package's name.
 */
public class AES extends WelteniaAES {
}
