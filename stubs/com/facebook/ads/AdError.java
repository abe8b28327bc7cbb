// Stand-in for Facebook Audience Network's AdError. The placeholder ad never fails to load, so
// none is ever made.
package com.facebook.ads;

public class AdError {
}
