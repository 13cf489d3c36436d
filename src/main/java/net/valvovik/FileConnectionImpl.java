package net.valvovik;

import t5.SystemEventListener;

/**
 * Registered with the system event dispatcher when RootRegistry is loaded.
 */
class FileConnectionImpl implements SystemEventListener {

}
