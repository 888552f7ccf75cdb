// Stand-in for the Play Games helper library's dialog hook: dialogs of the game-services base
// activity pass through it before they are shown.
package com.google.a.a.a;

import android.app.Dialog;

public interface b {

    Dialog a(Dialog dialog);
}
