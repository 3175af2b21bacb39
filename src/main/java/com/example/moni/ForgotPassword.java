/*
 * Declares an empty class with no fields or methods.
 */
package com.example.moni;

public class ForgotPassword {
	
}
