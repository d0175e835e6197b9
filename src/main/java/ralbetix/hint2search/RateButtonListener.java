/*
 * Dialog click handler that opens this app's store page. The seven toasts sit inside the try, so
 * they queue in order only if startActivity succeeded. The dialog is dismissed either way.
 */
package ralbetix.hint2search;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

class RateButtonListener implements DialogInterface.OnClickListener
{
	final HintToSearch search;
	
	RateButtonListener(HintToSearch search)
	{
		this.search = search;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton)
	{
		Uri link = Uri.parse("market://details?id=ralbetix.hint2search");
		try
		{
			Intent i = new Intent(Intent.ACTION_VIEW, link);
			search.startActivity(i);
			Toast.makeText(search.getApplicationContext(), R.string.five_star, Toast.LENGTH_LONG).show();
			Toast.makeText(search.getApplicationContext(), R.string.five_star1, Toast.LENGTH_SHORT).show();
			Toast.makeText(search.getApplicationContext(), R.string.five_star2, Toast.LENGTH_SHORT).show();
			Toast.makeText(search.getApplicationContext(), R.string.five_star3, Toast.LENGTH_SHORT).show();
			Toast.makeText(search.getApplicationContext(), R.string.five_star4, Toast.LENGTH_SHORT).show();
			Toast.makeText(search.getApplicationContext(), R.string.five_star5, Toast.LENGTH_SHORT).show();
			Toast.makeText(search.getApplicationContext(), R.string.five_star6, Toast.LENGTH_LONG).show();
		}
		catch (Exception e1)
		{
		}
		dialog.dismiss();
	}
}
