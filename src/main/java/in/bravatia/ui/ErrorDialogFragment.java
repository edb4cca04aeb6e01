package in.bravatia.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ErrorDialogFragment extends DialogFragment {
	
	private Dialog dialog = null;
	
	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Returns whatever was passed to setDialog. Recreated without one (after a rotation), the
		// fragment shows no dialog; the activity checks again and shows a new one.
		if (dialog == null) {
			setShowsDialog(false);
		}
		return dialog;
	}
}
