/*
 * Global on/off switch, true until something sets it false.
 */
package sched;

/**
 * The compatibility switch of the engine's scheduling, option GUCC: on while GUCC is 0 (the
 * default), off when it is set.
 */
public class Compat {
  public static boolean enabled = true;
}
