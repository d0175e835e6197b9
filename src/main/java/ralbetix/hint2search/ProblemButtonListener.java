/*
 * Dialog click handler that opens an email composer addressed to a fixed feedback address. The
 * subject holds the app name and a fixed version text. A missing email app is swallowed by the
 * empty catch. Four identical long toasts then queue one after another, whether or not the
 * composer opened, and the dialog is dismissed.
 */
package ralbetix.hint2search;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

class ProblemButtonListener implements DialogInterface.OnClickListener
{
	final HintToSearch search;
	
	ProblemButtonListener(HintToSearch search)
	{
		this.search = search;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]
		{ "feedback@mail.example" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, search.getResources().getString(R.string.app_name) + " v1.10 issue");
		try
		{
			search.startActivity(emailIntent);
		}
		catch (Exception e1)
		{
		}
		Toast.makeText(search.getApplicationContext(), R.string.email, Toast.LENGTH_LONG).show();
		Toast.makeText(search.getApplicationContext(), R.string.email, Toast.LENGTH_LONG).show();
		Toast.makeText(search.getApplicationContext(), R.string.email, Toast.LENGTH_LONG).show();
		Toast.makeText(search.getApplicationContext(), R.string.email, Toast.LENGTH_LONG).show();
		dialog.dismiss();
	}
}
