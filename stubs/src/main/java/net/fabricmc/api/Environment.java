package net.fabricmc.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for Fabric Loader's environment marker; it has no effect in the stand-in host. */
@Retention(RetentionPolicy.CLASS)
public @interface Environment {
    EnvType value();
}
