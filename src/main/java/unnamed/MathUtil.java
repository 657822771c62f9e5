package unnamed;

/**
 * Fixed-point helpers on plain ints with 12 fraction bits, so ONE is 4096 and 1.5 is 6144. The
 * whole part must fit in about 19 bits (roughly ±524287).
 */
public abstract class MathUtil {

	private static int FRAC_BITS = 12;
	private static int DECIMAL_PLACES = 4;
	private static int ONE = 1 << FRAC_BITS;
	private static int FRAC_MASK = ONE - 1;
	private static int SCALE = 10000;
	private static int ZERO = 0;
	/**
	 * 12868 / 4096 ≈ 3.1416.
	 */
	private static int PI = 12868;
	/** pi */
	public static int PI_REF = PI;
	/** e ^ 0 to e ^ 4 in fixed-point format */
	private static int[] EXP_TABLE = {
		ONE,
		11134,
		30266,
		82270,
		223636
	};

	/** rounds a fixed-point number to the nearest integer */
	public static int round(int a) {
		// divide takes its whole-divisor shortcut here, giving 20480 / 10 = 2048, which is 0.5.
		int half = divide(5 << FRAC_BITS, 10 << FRAC_BITS);
		if (a < 0)
			half = -half;
		// For example 1.5 is 6144, plus 2048 gives 8192, and dividing by ONE gives 2. Division
		// truncates toward zero, so -1.2 gives -1.
		return (a + half) / ONE;
	}

	/** converts an integer to fixed-point format */
	public static int toFixed(int n) {
		return n << FRAC_BITS;
	}

	/** parses a decimal string into fixed-point format */
	public static int parseFixed(String str) {
		// An empty string throws from charAt; a lone "-" parses to 0.
		int i = 0, j, k, n;
		byte sign = 1;
		if (str.charAt(0) == '-')
			sign = -1;
		if (sign == -1)
			i++;
		j = str.indexOf('.');

		// The "-1" sentinel makes k zero below, so a string with no point adds no fraction.
		String decimalStr = "-1";
		if (j >= 0) {
			decimalStr = str.substring(j + 1, str.length());
			while (decimalStr.length() < DECIMAL_PLACES)
				decimalStr += "0";
			if (decimalStr.length() > DECIMAL_PLACES)
				decimalStr = decimalStr.substring(0, DECIMAL_PLACES);
		} else
			j = str.length();
		n = 0;
		if (i != j)
			n = Integer.parseInt(str.substring(i, j));
		// The fraction is padded or cut to four digits. For "1.5", "5000" gives k = 5001, and 5001
		// * 4096 / 10000 = 2048, so the result is 4096 + 2048 = 6144.
		k = Integer.parseInt(decimalStr) + 1;
		n = (n << FRAC_BITS) + (((k << FRAC_BITS)) / SCALE);
		if (sign == -1)
			n = -n;
		return n;
	}

	private static int max(int a, int b) {return (a < b) ? b : a;}

	/** Computes a * b in fixed-point format. */
	public static int multiply(int a, int b) {
		int product, al, bl, ah, m1, m2, m3, m4;
		byte sign = 0;
		// decompose a and b into frac and integer components
		al = FRAC_BITS;
		ah = FRAC_MASK;
		// When either factor has no fraction bits, one plain integer multiply is exact.
		if ((a & ah) == 0)
			return (a >> al) * b;
		else if ((b & ah) == 0)
			return a * (b >> al);
		if ((a < 0 && b > 0) || (a > 0 && b < 0))
			sign = 1;
		if (a < 0) // make sure a and b are positive for now
			a = -a;
		if (b < 0)
			b = -b;
		// While either value reaches 2^(31 - al), both are halved and one fraction bit is dropped,
		// so the partial products fit in 32 bits.
		while (max(a, b) >= (1 << 31 - al)) {
			a >>= 1;
			b >>= 1;
			ah >>= 1;
			al--;
		}
		bl = al;
		// The four partial products are whole*whole, frac*frac, whole*frac and frac*whole. For 1.5
		// * 2.5 they are 8192 + 1024 + 2048 + 4096 = 15360, which is 3.75.
		m1 = (a >> al) * (b >> bl) << al;
		m3 = ((a & ah) * (b & ah)) >> bl;
		m2 = ((a & ~ah) * (b & ah)) >> bl;
		m4 = ((a & ah) * (b & ~ah)) >> bl;
		// The + binds before <<, so the sum is shifted back by the number of bits dropped above.
		product = m1 + m2 + m3 + m4 << (FRAC_BITS - al);
		// Both inputs were made positive, so a negative sum means 32-bit wraparound.
		if (product < 0)
			throw new ArithmeticException("Overflow");
		if (sign == 1)
			product = -product;
		return product;
	}

	public static int divide(int a, int b) {
		int quotient, al, bl;
		byte sign = 0;
		al = FRAC_BITS;
		/* don't bother with fancy methods for simple cases */
		if (b == ONE)
			return a;
		// A whole-number divisor uses integer division, which truncates toward zero; a zero
		// divisor throws ArithmeticException here.
		if ((b & (FRAC_MASK)) == 0)
			return a / (b >> al);
		if ((a < 0 && b > 0) || (a > 0 && b < 0))
			sign = 1;
		if (a < 0)
			a = -a;
		if (b < 0)
			b = -b;
		// Scales the operands down until a << al fits in 31 bits; bl then records how many bits to
		// restore.
		while (max(a, b) >= (1 << 31 - al)) {
			a >>= 1;
			b >>= 1;
			al--;
		}
		bl = FRAC_BITS - al;
		// Parsed as ((a << al) / b) << bl. For example 4096 << 12 / 6144 gives 2730, which is
		// about 0.6665.
		quotient = (a << al) / b << bl;
		if (sign == 1)
			quotient = -quotient;
		return quotient;
	}

	public static int add(int a, int b) {
		return a + b;
	}

	public static int subtract(int a, int b) {
		return a - b;
	}

	public static int abs(int value) {
		return (value >= ZERO) ? value : -value;
	}

	/**
	 * Uses 16 Newton steps starting from (n + 1) / 2.
	 */
	public static int sqrt(int n) {
		if (n < 0)
			throw new ArithmeticException("Bad Input");
		// Without this, x would keep halving toward 0 and the Newton step would divide 0 by 0.
		if (n == 0)
			return ZERO;
		int i, x = (n + ONE) >> 1;
		for (i = ZERO; i < 16; i++)
			x = (x + divide(n, x)) >> 1;
		if (x < 0) 
			throw new ArithmeticException("Overflow"); //x can't be negative
		return x;
	}

	public static int sin(int x) {
		int z;
		// Converts radians to degrees by multiplying by 180/pi.
		x = multiply(x, divide(180 << FRAC_BITS, PI_REF));
		// Java's % keeps the dividend's sign, so a negative remainder is moved up by 360.
		x %= 360 << FRAC_BITS;
		if (x < ZERO)
			x += 360 << FRAC_BITS;
		// Folds the angle into -90..90 using sin(180 - x) = sin x and sin(x - 360) = sin x.
		if (x >= 90 << FRAC_BITS && x < 270 << FRAC_BITS)
			x = (180 << FRAC_BITS) - x;
		else if (x >= 270 << FRAC_BITS && x < 360 << FRAC_BITS)
			x = -((360 << FRAC_BITS) - x);

		// polynomial approximation on the range -90 to 90 degrees
		x /= 90;
		// After dividing by 90, x is a fixed-point fraction of 90 degrees in -1..1.
		z = multiply(x, x);
		// An odd polynomial in Horner form over z = x^2. The coefficients are raw fixed-point
		// ints, added without scaling.
		z = multiply( multiply( multiply( multiply(-18, z) + 326, z) - 2646, z) + 6434, x);
		return z;
	}

	public static int cos(int x) {
		return sin(PI_REF / 2 - x);
	}

	/**
	 * e^|x| is built as e^4 per four whole units, then a table entry for the remaining whole part,
	 * then a Taylor series for the fraction. A negative x takes the reciprocal.
	 */
	private static int exp(int x) {
		int i, n, p, z;
		byte sign = 0;
		if (x == ZERO)
			return ONE;
		if(x < 0)
			sign = 1;
		x = abs(x);
		n = x >> FRAC_BITS; //x integer part
		z = ONE;
		for (i = 0; i < (n / 4); i++)
			z = multiply(z, EXP_TABLE[4]);
		if (n % 4 > 0)
			z = multiply(z, EXP_TABLE[n % 4]);

		//x fractional part
		x &= FRAC_MASK;
		if (x > 0) {
			/**
			 * Taylor series of e ^ x = Sum for n = 0 to infinity (1 / n!) * x ^ n
			 */
			p = ONE;
			n = 0;
			int res = 0;
			int fact = 1;
			while (n < 16) {
				res += p / fact;
				p = multiply(p, x);
				fact *= (n + 1);
				n++;
				// Once fact exceeds p, every later p / fact is 0 because p only shrinks for x < 1.
				// The sign checks stop on int wraparound.
				if ((fact > p) || (p <= 0) || (fact <= 0))
					break;
			}
			z = multiply(z, res);
		}
		if (sign == 1)
			z = MathUtil.divide(MathUtil.ONE, z);
		return z;
	}

	/**
	 * Halves x below 2 and adds n * ln 2, then sums the ln(1 + x) series. x must be positive.
	 */
	private static int ln(int x) {
		if (x <= ZERO)
			throw new ArithmeticException("Bad Input");
		int i = 0, n, z, prev, sum = 0;
		for (n = 0; x >= (ONE << 1); x>>=1, n++);
		z = (n * 2839); // n * ln(2)
		// This is reached only when n is 0, since halving from 2 or more never goes below 1. It
		// uses ln x = -ln(1/x).
		if (x < ONE)
			return -ln(divide(MathUtil.ONE, x));
		x -= ONE; //fractional part of x
		//taylor series
		for (i = 1, prev = 0; i < 20; i++) {
			int term = (prev == 0) ? x : multiply(prev, x);
			// Stops when the power of x underflows to zero.
			if (term == 0) break;
			sum += ((i % 2 == 0) ? -1 : 1) * term / i;
			prev = term;
		}
		return z + sum;
	}

	/**
	 * The whole part of y is done by repeated multiply, and the fraction by exp(ln(x) * frac). A
	 * base of 0 gives 0; a negative base always ends in ArithmeticException, either here or in ln.
	 */
	public static int pow(int x, int y) {
		int z = 0, n;
		byte sign = 0;
		if(y < ZERO)
			sign = 1;
		z = ONE;
		for (n = abs(y) >> FRAC_BITS; n > 0; n--)
			z = multiply(z ,x);
		n = abs(y) & FRAC_MASK;
		if (z < 0) 
			throw new ArithmeticException("Overflow");
		z = (x != ZERO) ? multiply(z, exp(multiply(ln(x), n))) : 0;
		if (sign == 1)
			z = MathUtil.divide(MathUtil.ONE, z);
		return z;
	}
}
