/*
 * PickFileFragment with type set to 1 before super.onCreate runs.
 */
package com.belvoto.transfer.fragment;

import android.os.Bundle;

public final class ListPickFragment extends PickFileFragment {
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		type = 1;
		super.onCreate(savedInstanceState);
	}
}
