/*
 * Exposes the launcher icon's drawable resource id as the constant a.
 */
package o;

import com.cocos.game.R;

public final class a_2 {
    public static final int a = R.drawable.ic_launcher;
}
