/*
 * Clears the invite dialog's listeners through DialogHelper when it closes, using the fragment's
 * current inviteDialog field rather than the dismissed dialog argument.
 */
package com.belvoto.transfer.fragment;

import android.content.DialogInterface;

import com.belvoto.transfer.utils.DialogHelper;

final class InviteDialogDismissListener implements DialogInterface.OnDismissListener {
    final PeopleFragment fragment;

    InviteDialogDismissListener(PeopleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        DialogHelper.clearDialogListeners(fragment.inviteDialog);
    }
}
