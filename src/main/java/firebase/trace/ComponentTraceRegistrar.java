package firebase.trace;

import E7.c_2;

import com.google.firebase.components.ComponentRegistrar;

import j7.d_2;
import j7.i_2;

import java.util.ArrayList;
import java.util.List;

/** Wraps the factory of every named component so that its creation runs inside a trace section. */
public class ComponentTraceRegistrar implements i_2 {

  /**
   * c_2.a() sits in finally so it follows c_2.b(name) even when creation throws.
   */
  private static Object createTraced(String name, j7.c_2 component, d_2 container) {
    try {
      c_2.b(name);
      return component.h().a(container);
    } finally {
      c_2.a();
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<j7.c_2<?>> a(ComponentRegistrar registry) {
    List<j7.c_2<?>> components = new ArrayList<>();
    for (j7.c_2<?> component : registry.getComponents()) {
      String name = component.i();
      // Components whose i() is null are added unchanged.
      if (name != null) {
        // Held in a separate local because the lambda captures it while component is reassigned.
        j7.c_2 original = component;
        component =
            original.t(container -> createTraced(name, original, container));
      }
      components.add(component);
    }
    return components;
  }
}
