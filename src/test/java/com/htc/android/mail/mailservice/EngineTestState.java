/*
 * Sets the static "instance" field of five engine classes to null by reflection. This lets each
 * test build those singletons again, against the content provider it has just installed, the next
 * time they are asked for.
 */
package com.htc.android.mail.mailservice;

import com.htc.android.mail.AccountPool;
import com.htc.android.mail.RequestController;
import com.htc.android.mail.server.ServerPool;

import java.lang.reflect.Field;

/**
 * The engine keeps process-wide singletons; each test starts them afresh with its own provider.
 */
public final class EngineTestState {
    private EngineTestState() {
    }

    /**
     * Meant to run before the test installs its provider, so no singleton created on the old
     * provider survives.
     */
    public static void reset() throws Exception {
        clear(RequestController.class, "instance");
        clear(ControllerService2.class, "instance");
        clear(AccountPool.class, "instance");
        clear(AccountPool.AccountLookup.class, "instance");
        clear(ServerPool.class, "instance");
    }

    /**
     * getDeclaredField reaches private fields, but it throws if the class declares no field by
     * this name. Passing a null target only works because the field is static.
     */
    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
