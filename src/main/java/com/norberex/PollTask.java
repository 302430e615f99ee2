/*
 * Timer callback that cancels the owner's poll and, unless the owner is exiting, posts a PollCheck
 * to the owner's handler thread.
 */
package com.norberex;

import java.util.TimerTask;

final class PollTask extends TimerTask {	
	AuthManager owner;
    
	PollTask( final AuthManager owner1 ) {
		super();
		owner = owner1;
	}
	
	@Override
	public final void run() {
    	owner.poll_task.cancel();
    	if(owner.exiting) return;
    	
       	owner.handler.post( new PollCheck( this ) );
	}
}
