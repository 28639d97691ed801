/*
 * A mutable 2D vector of doubles. add, sub, mul, div, normalize, reverse and rotate change this
 * instance, and all but normalize, reverse and rotate return it so calls can be chained. The
 * get-prefixed versions and the static helpers leave their operands unchanged and return new
 * instances.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

/**
 * 2次元ベクター
 *
 */
public class Vector2 {
    public double x;
    public double y;

    public Vector2(double x, double y) {
        this.x = x;
        this.y = y;
    }
    public Vector2() {
        this(0, 0);
    }
    public Vector2(Vector2 vec) {
        this(vec.x, vec.y);
    }

    public void set(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * This sets both components to 0 in place.
     */
    public void zero() {
        set(0, 0);
    }

    /**
     * ベクターの加算
     */
    public Vector2 add(Vector2 vec) {
        this.x += vec.x;
        this.y += vec.y;
        return this;
    }
    /**
     * ベクターの減算
     */
    public Vector2 sub(Vector2 vec) {
        this.x -= vec.x;
        this.y -= vec.y;
        return this;
    }
    /**
     * ベクターの乗算
     */
    public Vector2 mul(double val) {
        this.x *= val;
        this.y *= val;
        return this;
    }
    /**
     * ベクターの除算
     */
    public Vector2 div(double val) {
        // Only an exact zero throws; very small divisors still divide and can give infinite
        // components.
        if (val == 0) {
            throw new ArithmeticException("Division By Zero");
        }
        this.x /= val;
        this.y /= val;
        return this;
    }

    /**
     * ベクター加算結果の取得
     */
    public Vector2 getAdd(Vector2 vec) {
        return new Vector2(this.x + vec.x, this.y + vec.y);
    }
    /**
     * ベクター減算結果の取得
     */
    public Vector2 getSub(Vector2 vec) {
        return new Vector2(this.x - vec.x, this.y - vec.y);
    }
    /**
     * ベクター乗算結果の取得
     */
    public Vector2 getMul(double val) {
        return new Vector2(this.x * val, this.y * val);
    }
    /**
     * ベクター除算結果の取得
     */
    public Vector2 getDiv(double val) {
        if (val == 0) {
            throw new ArithmeticException("Division By Zero");
        }
        return new Vector2(this.x / val, this.y / val);
    }

    /**
     * 長さ取得
     */
    public double getLength() {
        return Math.sqrt(x * x + y * y);
    }
    /**
     * 正規化
     */
    public void normalize() {
        double len = getLength();
        // Near-zero vectors are divided by 1 and stay as they are instead of producing NaN, so the
        // result is not unit length in that case.
        if (len < 0.0001f) len = 1.0f;
        this.x /= len;
        this.y /= len;
    }
    /**
     * 正規化結果の取得
     */
    public Vector2 getNormalize() {
        double len = getLength();
        if (len < 0.0001f) len = 1.0f;
        return new Vector2(this.x / len, this.y / len);
    }
    /**
     * 逆ベクター
     */
    public void reverse() {
        this.x *= -1;
        this.y *= -1;
    }
    /**
     * 逆ベクター結果の取得
     */
    public Vector2 getReverse() {
        return new Vector2(-this.x, -this.y);
    }
    /**
     * 回転
     */
    public void rotate(double radian) {
        // Counter-clockwise rotation, where x points right and y points up; for example (1,0)
        // rotated by π/2 gives (0,1). Both results are computed before assignment so the new x
        // does not feed into the new y.
        double d1 = -y * Math.sin(radian) + x * Math.cos(radian);
        double d2 = y * Math.cos(radian) + x * Math.sin(radian);
        x = d1;
        y = d2;
    }
    /**
     * 回転結果の取得
     */
    public Vector2 getRotate(double radian) {
        // This uses the same rotation formula as rotate, but returns a new vector and leaves this
        // one unchanged.
        return new Vector2(
                -y * Math.sin(radian) + x * Math.cos(radian),
                y * Math.cos(radian) + x * Math.sin(radian));
    }
    /**
     * クローン作成
     */
    @Override
    public Vector2 clone() {
        return new Vector2(this.x, this.y);
    }
    /**
     * ベクター外積
     */
    public static double cross(Vector2 a, Vector2 b) {
        // Gives the z component of the 3D cross product: positive when b lies counter-clockwise
        // from a, and zero when they are parallel.
        return a.x * b.y - a.y * b.x;
    }
    /**
     * ベクター外積
     */
    public static Vector2 cross(double s, Vector2 a) {
        // Returns s times the vector rotated 90 degrees counter-clockwise; the vector-first overload
        // returns the negation of this result.
        return new Vector2(-s * a.y, s * a.x);
    }
    /**
     * ベクター外積
     */
    public static Vector2 cross(Vector2 a, double s) {
        // Returns the vector rotated 90 degrees clockwise, scaled by s.
        return new Vector2(s * a.y, -s * a.x);
    }
    /**
     * ベクター内積
     */
    public static double dot(Vector2 a, Vector2 b) {
        // For unit vectors this is the cosine of the angle between them.
        return a.x * b.x + a.y * b.y;
    }
    /**
     * 長さの2乗を取得
     */
    public double getLengthSquare() {
        return x * x + y * y;
    }
    /**
     * 文字列化
     */
    @Override
    public String toString() {
        return "X=" + this.x + ", Y=" + this.y;
    }
}
