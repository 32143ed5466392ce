/*
 * The two values RequestGeneralAd sends by name as the gender parameter.
 */
package com.dalrifen.sdk;

/**
 * The user's gender, sent with the banner request.
 */
public enum Gender {
	MALE, FEMALE
}
