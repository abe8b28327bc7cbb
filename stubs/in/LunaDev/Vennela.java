// Stand-in for in.LunaDev.Vennela, an outside library that can't be had and whose work is not
// known from its one call; it does nothing, so the settings screen opens.
package in.LunaDev;

import android.content.Context;

public class Vennela {
    public static void Luna(Context context) {
    }
}
