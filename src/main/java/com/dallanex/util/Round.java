package com.dallanex.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 精度计算.
 * 
 * <pre>
 * java中double是使用二进制编码计算的, DecimalFormat(fmt)在最后精度位置并非按四舍五入来进行.
 * 此类中用多次转换处理(多保留一位精度):
 *  1:double算值->long转换(截取多一位精度)
 *  2:long->double, 加上一个比多出精度位更小的值, 再转换为string(使用DecimalFormat(fmt)格式)
 *  3:string->double, 返回值
 * </pre>
 */
public class Round {

        /**
         * 取整数值(四舍五入).
         * @param in_d 原始double值
         * @return 四舍五入后整数结果
         */
        public static long round(double in_d) {
                return (long)round(in_d, 0);
        }

        /**
         * 取指定精度值(四舍五入).
         * @param in_d 原始double值
         * @param l 精度位数
         * @return 指定精度值(四舍五入).
         */
        public static double round(double in_d, int l) {
                double d = Math.abs(in_d);
                StringBuffer fmt = new StringBuffer("0.");
                StringBuffer sMult = new StringBuffer("1");

                for (int i = 1; i <= l; i++ ) { // 生成(精度位数)位数
                        fmt.append("0");
                        sMult.append("0");
                }

                // The root locale's '.' keeps the text readable by Double.parseDouble below.
                DecimalFormat fmtter = new DecimalFormat(fmt.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT)); // 按精度位数格式化
                // nMult is 10^(l+1), one digit more than kept: l = 2 gives 1000. The added value
                // is "0." + l zeros + "01", so l = 2 adds 0.0001.
                int nMult = Integer.parseInt(sMult.append("0").toString());
                // Truncate the decimal digits to l+1, then add a tiny amount, so a kept 5 lies just
                // above the half. Example: 1.125 with l=2 becomes 1125, then 1.125+0.0001 = 1.1251,
                // which formats to "1.13". The digits are cut from the decimal text, since d * nMult
                // can fall just below an integer (1.005 * 1000 = 1004.9999...).
                double rd = (double) new BigDecimal(String.valueOf(d)).movePointRight(l + 1).longValue() / nMult + Double.
                                parseDouble(fmt.append("01").toString());
                String srd = fmtter.format(rd); // 转换成string
                // Rounding is done on the absolute value, so halves go away from zero: -1.125
                // gives -1.13.
                if (in_d < 0)
                        srd = "-" + srd; // 添回负号

                return Double.parseDouble(srd);
        }
        /**
         * 取整(向上取整).
         * @param d double数值
         * @return d向上取整值
         */
        public static int toRightInt(double d)
        {
                // Casting truncates toward zero, and the result is incremented only if it is below
                // d. So 2.1 gives 3, while -2.5 gives -2, which is already the ceiling.
                int n = (int) d;
                if (n < d)
                {
                        n++;
                }
                return n;
        }
}
