// Stand-in of the host platform's API (kd.sdk.*), not the host: marks a deprecated SDK member.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SdkDeprecated {
}
