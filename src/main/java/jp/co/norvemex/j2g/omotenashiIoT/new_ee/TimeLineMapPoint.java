/*
 * A pair of double x and y coordinates, set once in the constructor.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

public class TimeLineMapPoint {
    double x;
    double y;

    public TimeLineMapPoint(double x, double y){
        this.x = x;
        this.y = y;
    }
}
