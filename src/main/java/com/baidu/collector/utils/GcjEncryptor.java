/*
 * Shifts a WGS-84 longitude and latitude, given in degrees, into an offset coordinate pair.
 * encrypt scales the degrees to integers by _COFF_ and passes them to wgtochina_lb. That method
 * rejects points outside a fixed box and reseeds the casm_ state through IniCasm. It then builds
 * offsets from Transform_yj5, Transform_yjy5 and random_yj, and turns them into degree shifts with
 * Transform_jy5 and Transform_jyj5. Results come back through fields, so a caller reads
 * outputx/outputy right after encrypt returns 0, before the next call overwrites them.
 */
package com.baidu.collector.utils;

class GcjEncryptor {

	/**
	 * Scale between degrees and the integer units wgtochina_lb takes; 116.4 degrees becomes
	 * 429096960.
	 */
	int _COFF_ = 3686400;

	double casm_rr=0;
	int casm_t1=0;
	int casm_t2=0;
	double casm_x1=0;
	double casm_y1=0;
	double casm_x2=0;
	double casm_y2=0;
	double casm_f=0;

	public GcjEncryptor() {}

	double r_yj(){
		return 0;
	}


	/**
	 * Congruential step done in floating point: rr*a+c is reduced modulo 2 by subtracting twice
	 * its truncated half, then halved. From seed 0.3 the first call gives (548054025.7 mod 2)/2 =
	 * 0.85 and the next about 0.825.
	 */
	double random_yj()
	{
		int a,c;
		a = 314159269;
		c = 453806245;
		casm_rr = casm_rr*a+c;
		int tt = (int) (casm_rr/2);
		casm_rr = casm_rr - tt * 2;

		casm_rr /= 2;
		return (casm_rr);
	}

	void IniCasm(int w_time,int w_lng,int w_lat) // 初始化加密状态
	{
		casm_t1 = w_time;
		casm_t2 = w_time;
		// Seed is w_time modulo 0.357; a zero time would leave seed 0, so the next step
		// substitutes 0.3.
		int tt =(int)(w_time /0.357);
		casm_rr = w_time - tt * 0.357;

		if (w_time == 0) casm_rr =0.3;

		casm_x1=w_lng;
		casm_y1=w_lat;
		casm_x2=w_lng;
		casm_y2=w_lat;
		casm_f = 3;
	}

	/**
	 * Sine without Math.sin: the sign is factored out, x is reduced modulo 2π, a remainder above π
	 * drops by π with the sign flipped, and a Taylor polynomial through x^11 follows. For x = -4
	 * the remainder 4 becomes 0.858 with the sign turned positive, giving about 0.757, which
	 * matches sin(-4).
	 */
	double yj_sin2(double x){
		int ff=0;
		if(x<0){
			x=-x;
			ff=1;
		}
		int cc = (int) (x / 6.28318530717959);

		double tt = x - cc* 6.28318530717959;
		if(tt>Math.PI) {
			tt = tt - Math.PI;
			if(ff==1) ff=0;
			else if(ff==0) ff=1;
		}
		x = tt;
		double x2 = x;
		double y = x;

		// 泰勒级数展开
		tt = tt * tt;
		x2 = x2 * tt;
		y = y - 0.166666666666667 * x2;
		x2 = x2 * tt;
		y = y + 0.00833333333333333 * x2;
		x2 = x2 * tt;
		y = y - 0.000198412698412698 * x2;
		x2 = x2 * tt;
		y = y + 2.75573192239859e-06 * x2;
		x2 = x2 * tt;
		y = y - 2.50521083854417e-08 * x2;
		if(ff==1)
			y=-y;
		return y;
	}


	double Transform_yj5(double x, double y){ //变换x坐标
		// x and y are degree offsets from 105,35; sqrt(sqrt(x*x)) is the square root of |x|, and
		// the sine sums depend on x alone.
		double ret = 300.0+1.0*x+ 2.0*y + 0.1*x*x + 0.1*x*y + 0.1*Math.sqrt(Math.sqrt(x*x));
		ret += (20.0*yj_sin2(18.849555921538762 * x) + 20.0*yj_sin2(6.283185307179588 * x)) *0.6667;
		ret += (20.0*yj_sin2(3.141592653589794 * x) + 40.0*yj_sin2(1.047197551196598 * x)) * 0.6667;
		ret += (150.0*yj_sin2(0.2617993877991495 * x) + 300.0*yj_sin2(0.1047197551196598 * x)) *0.6667;
		return ret;
	}

	double Transform_yjy5(double x, double y){ //变换y坐标
		// Latitude counterpart: the first sine pair uses x, the rest use y with larger amplitudes.
		double ret = -100.0+2.0*x+ 3.0*y + 0.2*y*y + 0.1*x*y + 0.2*Math.sqrt(Math.sqrt(x*x));
		ret += (20.0*yj_sin2(18.849555921538762 * x) + 20.0*yj_sin2(6.283185307179588 * x)) *0.6667;
		ret += (20.0*yj_sin2(3.141592653589794 * y) + 40.0*yj_sin2(1.047197551196598 * y)) * 0.6667;
		ret += (160.0*yj_sin2(0.2617993877991495 * y) + 320*yj_sin2(0.1047197551196598 * y)) *0.6667;
		return ret;
	}


	/**
	 * Divides offset xx by the parallel radius a/sqrt(1-ee*sin²φ)*cosφ at latitude x and scales by
	 * 180/π; the local casm_f shadows the field, which stays unchanged.
	 */
	double Transform_jy5(double x, double xx){//变换偏移量,经度
		double a = 6378245.0;
		double ee = 0.00669342;
		double casm_f = Math.sqrt(1 - yj_sin2(x * 0.0174532925199433) * ee * yj_sin2(x * 0.0174532925199433));
		double result = xx * 180.0 / (a / casm_f * Math.cos(x * 0.0174532925199433) * 3.1415926);
		return result;
	}

	/**
	 * Same for latitude, using the meridian radius a(1-ee)/(1-ee*sin²φ)^1.5.
	 */
	double Transform_jyj5(double x, double yy){//变换偏移量,纬度
		double a = 6378245.0;
		double ee = 0.00669342;
		double mm = 1 - yj_sin2(x * 0.0174532925199433) * ee * yj_sin2(x * 0.0174532925199433);
		double ff = a * (1 - ee)/(Math.sqrt(mm) * mm);
		double result = yy * 180.0 / (ff * 3.1415926);
		return result;
	}

	int china_lng = 0;
	int china_lat = 0;

	int _iix_;
	int _iiy_;
	int _iox_;
	int _ioy_;


	int wgtochina_lb(int wg_flag,int wg_lng,int wg_lat,int wg_heit,int wg_week,int wg_time)
	{
		// Heights above 5000 and points outside longitude 72.004–137.8347 or latitude
		// 0.8293–55.8271 zero the outputs and return -0x6A01 before any state changes.
		if (wg_heit > 5000) {
			china_lat = 0;
			china_lng = 0;
			return (-0x6A01);
		}
		double x_l = wg_lng / 3686400.0;
		double y_l = wg_lat / 3686400.0;

		if (x_l < 72.004) {
			china_lat = 0;
			china_lng = 0;
			return (-0x6A01);
		}

		if (x_l > 137.8347) {
			china_lat = 0;
			china_lng = 0;
			return (-0x6A01);
		}

		if ((y_l < 0.8293) ) {
			china_lat = 0;
			china_lng = 0;
			return (-0x6A01);
		}

		if (y_l > 55.8271) {
			china_lat = 0;
			china_lng = 0;
			return (-0x6A01);
		}

		IniCasm(wg_time, wg_lng, wg_lat);

		casm_t2 = wg_time;
		double t1_t2 = (casm_t2 - casm_t1) / 1000.0;
		if (t1_t2 <= 0) {
			casm_t1 = casm_t2;
			casm_f += 1;
			casm_x1 = casm_x2;
			casm_f += 1;
			casm_y1 = casm_y2;
			casm_f += 1;
		}
		else if (t1_t2 > 120){
			if (casm_f == 3) {
				casm_f = 0;
				casm_x2 = wg_lng;
				casm_y2 = wg_lat;

				double x_x = casm_x2 - casm_x1;
				double y_y = casm_y2 - casm_y1;
				if (Math.sqrt(x_x * x_x + y_y * y_y) / t1_t2 > 3185.0) {
					china_lat = 0;
					china_lng = 0;
					return (-0x6A01);
				}
			}

			casm_t1 = casm_t2;
			casm_f += 1;
			casm_x1 = casm_x2;
			casm_f += 1;
			casm_y1 = casm_y2;
			casm_f += 1;
		}

		//--------------------------- 国内加密 ----------------------------
		double x_add = Transform_yj5(x_l - 105.0, y_l - 35.0);
		double y_add = Transform_yjy5(x_l - 105.0, y_l - 35.0);
		double h_add = wg_heit;
		// Each axis draws its own random_yj value, so with time 0 x gets 0.85 and y about 0.825.
		x_add = x_add + 0.001 * h_add + yj_sin2(wg_time * 0.0174532925199433) + random_yj();
		y_add = y_add + 0.001 * h_add + yj_sin2(wg_time * 0.0174532925199433) + random_yj();

		double mgLon = x_l + Transform_jy5(y_l, x_add);
		double mgLat = y_l + Transform_jyj5(y_l, y_add);

		china_lng = (int)(mgLon*3686400.0);
		china_lat = (int)(mgLat*3686400.0);

		return 0;
	}


	double outputx;
	double outputy;

	/**
	 * Height 1 and time 0 are fixed and IniCasm reseeds every call, so equal inputs always give
	 * equal outputs; -2 means the point was rejected.
	 */
	public int encrypt(double x, double y) {
		_iix_ = (int) (_COFF_ * x);
		_iiy_ = (int) (_COFF_ * y);

		int ret = wgtochina_lb( 1, _iix_, _iiy_, 1, 0,0);
		if (ret != 0)
			return -2;

		outputx = china_lng / (double) _COFF_;
		outputy = china_lat / (double) _COFF_;

		return 0;
	}
}
