package d7;

/**
 * The phone's location provider under the class name GpsManager loads.
 */
public class h extends app.devices.PhoneLocationProvider {
}
