/*
 * Exposes the app name's string resource id as the constant a.
 */
package o;

import com.cocos.game.R;

public final class b_2 {
    public static final int a = R.string.app_name;
}
