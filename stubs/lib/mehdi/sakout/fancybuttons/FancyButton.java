/*
 * Stand-in for the FancyButtons library, which no registry serves: a plain button with text,
 * written from the app's calls. See README, "Stand-ins".
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FancyButton extends Button {
    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
