package com.dallanex.util;

import java.text.DecimalFormat;

/**
 * 四舍五入类
 */
public class Round {
    /**
     * 四舍五入
     * @param in_d 输入double类型值
     * @return long类型值
     */
    public static long round(double in_d) {
        return (long)round(in_d,0);
    }

    /**
     * 四舍五入
     * @param in_d 输入double类型值
     * @param l  保留小数点后的位数
     * @return double类型四舍五入值
     */
    public static double round(double in_d, int l) {
        // Rounds the absolute value and restores the sign, so halves go away from zero: -1.25 at
        // one place gives -1.3.
        double d = Math.abs(in_d);
        StringBuffer fmt = new StringBuffer("0.");
        StringBuffer sMult = new StringBuffer("1");
        for(int i=1;i<=l;i++){
            fmt.append("0");
            sMult.append("0");
        }
        DecimalFormat fmtter = new DecimalFormat(fmt.toString());
        // nMult is 10^(l+1): for l=1 it is 100.
        int nMult = Integer.parseInt(sMult.append("0").toString());
        //( (double)(long)(d*nMult) )/nMult 强制去掉不需要的精度
        //最后一位加1 保证四舍五入。
        double rd = ((double)(long)(d*nMult))/nMult+Double.parseDouble(fmt.append("01").toString());
        String srd = fmtter.format(rd);
        if(in_d<0)srd="-"+srd;
        return Double.parseDouble(srd);
    }

    /**
     * 将double类型数值转化成int类型（到右边取整）
     * 说明:当输入是6.1的时候会转成7，当输入是6.9时候转成7，主要是用做计算条数
     * @param d 输入double类型数
     * @return 转化后的int类型
     */
    public static int toRightInt(double d){
        // Ceiling for both signs: 6.0 stays 6, and -6.5 gives -6.
        int n = (int)d;
        if(n<d)
            n++;
        return n;
    }
}
