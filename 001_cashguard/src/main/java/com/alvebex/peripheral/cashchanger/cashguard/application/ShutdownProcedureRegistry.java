/*
 * Registers shutdown procedures as JVM shutdown hooks, each wrapped in an unstarted virtual
 * thread. When the class first loads, every ShutdownProcedure provider found through ServiceLoader
 * is hooked, and further ones arrive through register. A static counter records how many hooks
 * were added, and count reads it back.
 */
package com.alvebex.peripheral.cashchanger.cashguard.application;

import java.lang.invoke.MethodHandles;
import java.util.HashSet;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownProcedureRegistry {

  private static final Logger LOG =
      LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  private static final AtomicInteger counter = new AtomicInteger();

  private ShutdownProcedureRegistry() {}

  static {
    ServiceLoader<ShutdownProcedure> loader = ServiceLoader.load(ShutdownProcedure.class);
    // The HashSet drops providers equal to one already collected, so each is hooked once.
    Set<ShutdownProcedure> procedures = new HashSet<>();
    loader.forEach(procedures::add);
    registerHooks(procedures);
  }

  public static void register(ShutdownProcedure procedure) {
    Objects.requireNonNull(procedure);
    registerHooks(Set.of(procedure));
  }

  private static void registerHooks(Set<ShutdownProcedure> procedures) {
    Objects.requireNonNull(procedures);

    for (ShutdownProcedure procedure : procedures) {
      Runtime.getRuntime().addShutdownHook(Thread.ofVirtual().unstarted(procedure));
      counter.getAndIncrement();
      // Anonymous classes have an empty simple name, so a blank name is logged as Unnamed.
      String name = procedure.name().isBlank() ? "Unnamed" : procedure.name();
      LOG.debug("Registered shutdown procedure: [{}]", name);
    }
  }

  public static int count() {
    return counter.get();
  }
}
