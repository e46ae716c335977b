package com.weltenia.track.aes;

import com.weltenia.crypto.aes.WelteniaAESUtility;

/**
 * Adds no members and behaves exactly as WelteniaAESUtility under this package's name.
 */
public class AESUtility extends WelteniaAESUtility {
}
