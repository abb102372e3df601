/*
 * Runnable that passes its id and weak reference to the controller's first, second and third
 * handlers, in that order, skipping any that are null; controller must be set before run.
 */
package com.htc.android.mail.mailservice;

import java.lang.ref.WeakReference;

class ControllerCallbackTask implements Runnable {
	long id;
	WeakReference ref;
	ControllerService2 controller;
	@Override
	public void run() {
		if (controller.firstHandler != null) {
			controller.firstHandler.handle(id, ref);
		}

		if (controller.secondHandler != null) {
			controller.secondHandler.handle(id, ref);
		}

		if (controller.thirdHandler != null) {
			controller.thirdHandler.handle(id, ref);
		}
	}
};
