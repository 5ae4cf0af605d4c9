package valmeMex.valmeMex;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields from test to test, while each test has a new files directory:
 * a test that needs a new instance, as at a new start, clears the fields it keeps.
 */
public final class Singletons {
  private Singletons() {
  }

  public static void clear(Class<?> type, String... fieldNames) throws Exception {
    for (String fieldName : fieldNames) {
      Field field = type.getDeclaredField(fieldName);
      field.setAccessible(true);
      // A null target sets a static field; a static final field would throw IllegalAccessException
      // here.
      field.set(null, null);
    }
  }
}
