package com.weltenia.aid;

/**
 * Base of the app's aid.WelteniaAID, which holds the whole logic.
 */
public class WelteniaAID {
}
