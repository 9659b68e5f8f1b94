// Stand-in for the POP-Java library, which no package registry serves: only the members this project calls.
package popjava.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface POPSyncConc {
}
