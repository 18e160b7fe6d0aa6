/*
 * Shows one static help page: onCreateView inflates the doc_actionbar layout against its container
 * without attaching it, so the fragment system adds the returned view itself.
 */
package com.minotor.birdsillustration.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.minotor.birdsillustration.R;

public class Doc_Actionbar extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return	inflater.inflate(R.layout.doc_actionbar, container, false);
	}

}
