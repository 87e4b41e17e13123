/*
 * Starts the companion click-through activity from the renderer's context, using the intent that
 * CompanionClickListener built and posted with a 100 ms delay.
 */
package welrenex;

import android.content.Intent;

class CompanionClickLaunchRunnable implements Runnable 
{
	
	final CompanionClickListener clickListener;
	final Intent intent;

	CompanionClickLaunchRunnable(CompanionClickListener clickListener, Intent intent)
	{
		this.clickListener = clickListener;
		this.intent = intent;
	}

	@Override
	public void run() 
	{
		clickListener.companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.context.startActivity(intent);
	}
}
