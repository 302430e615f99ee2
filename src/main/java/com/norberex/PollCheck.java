/*
 * Runs on the AuthManager's handler thread and launches the engine once activation is no longer
 * needed, unless the manager is exiting.
 */
package com.norberex;

final class PollCheck implements Runnable {
	
	private PollTask task;
	
	PollCheck( final PollTask task1 ) {
		task = task1;
	}
	
	@Override
	public final void run() {
		
		if(task.owner.exiting) return;
		
		if(!task.owner.isActivationNeeded())
		{	
  			task.owner.launchEngineActivity( );
		}
	}
}
