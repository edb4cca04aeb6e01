/*
 * Defines the package's custom permission name strings as constants under a nested class.
 */
package in.bravatia;

public final class Manifest {
	public final static class permission {
		public static final String MAPS_RECEIVE = "in.bravatia.permission.MAPS_RECEIVE";
		public static final String C2D_MESSAGE = "in.bravatia.permission.C2D_MESSAGE";
	}
}
