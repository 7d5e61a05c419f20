// Host platform stand-in: the set-filter event of a list (carries nothing the module reads).
package kd.bos.form.events;

public class SetFilterEvent {
}
