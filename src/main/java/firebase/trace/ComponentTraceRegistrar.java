package firebase.trace;

import com.google.firebase.tracing.FirebaseTrace;

import com.google.firebase.components.ComponentRegistrar;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

/** Wraps the factory of every named component so that its creation runs inside a trace section. */
public class ComponentTraceRegistrar implements ComponentRegistrarProcessor {

  /**
   * FirebaseTrace.popTrace() sits in finally so it follows pushTrace(name) even when creation throws.
   */
  private static Object createTraced(String name, Component component, ComponentContainer container) {
    try {
      FirebaseTrace.pushTrace(name);
      return component.getFactory().create(container);
    } finally {
      FirebaseTrace.popTrace();
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<Component<?>> processRegistrar(ComponentRegistrar registry) {
    List<Component<?>> components = new ArrayList<>();
    for (Component<?> component : registry.getComponents()) {
      String name = component.getName();
      // Components whose getName() is null are added unchanged.
      if (name != null) {
        // Held in a separate local because the lambda captures it while component is reassigned.
        Component original = component;
        component =
            original.withFactory(container -> createTraced(name, original, container));
      }
      components.add(component);
    }
    return components;
  }
}
