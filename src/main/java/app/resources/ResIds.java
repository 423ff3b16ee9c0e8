/*
 * Exposes the app's launcher icon drawable ID as a constant in app.resources.
 */
package app.resources;

import com.obvatia.jianBi.R;

public final class ResIds {
    public static final int iconId = R.drawable.icon;
}
