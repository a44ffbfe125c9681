/*
 * Holds a point as doubles plus int copies cut toward zero, so 2.9 gives 2 and -2.9 gives -2.
 */
package fenvevik.p_mobile;

public class Coordinate {
	public double x_d;
	public double y_d;
	public int x;
	public int y;

	public Coordinate(double x_parm, double y_parm) {
		x_d = x_parm;
		y_d = y_parm;
		x = (int)x_parm;
		y = (int)y_parm;
	}
	@Override
	public String toString(){
		return "Coords : X="+x_d+", Y="+y_d;
	}
}
