// Stand-in for Facebook Audience Network's Ad: what every ad offers.
package com.facebook.ads;

public interface Ad {
    boolean isAdInvalidated();

    void destroy();
}
