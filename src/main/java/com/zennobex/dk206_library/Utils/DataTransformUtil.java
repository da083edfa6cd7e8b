/*
 * Converts between the values a user sees (frequency, gain, Q, time, volume with phase, threshold,
 * attack, ratio, delay) and the integer numbers stored for them, with each XToNum method paired
 * with a NumToX method that undoes its scaling or offset. It also holds filter type codes, and
 * tables that arrange them by family and slope so that a family start index plus a slope position
 * selects a code. The lookup methods snap a value to the nearest entry of an ascending table,
 * either one passed in or the TAB_FREQ and TAB_Q tables of TabMainUtil.
 */
package com.zennobex.dk206_library.Utils;

public class DataTransformUtil {

    public static double QRate = 1;

    /**
     * Filter type codes; each name gives the family, slope and HPF or LPF, and the tables below
     * group them.
     */
    public static int IIR_TYPE_Bypass = 0x0;            // Bypass                                               0
    public static int IIR_TYPE_Gen_1st_HPF = 0x01;      // 一般1阶HPF
    public static int IIR_TYPE_Gen_1st_LPF = 0x02;      // 一般1阶LPF                                              2
    public static int IIR_TYPE_Gen_2nd_HPF = 0x03;      // 一般2阶HPF                                              3
    public static int IIR_TYPE_Gen_2nd_LPF = 0x04;      // 一般2阶LPF                                              4
    public static int IIR_TYPE_HSHF = 0x05;             // High Shelving Filter                                 5
    public static int IIR_TYPE_LSHF = 0x06;             // Low Shelving Filter                                  6
    public static int IIR_TYPE_EQ = 0x07;               // EQ                                                    7
    public static int IIR_TYPE_Butter12_HPF = 0x08;      // ButterWorth 12db/s                                   8
    public static int IIR_TYPE_Butter12_LPF = 0x09;      // ButterWorth 12db/s                                   9
    public static int IIR_TYPE_Bessel12_HPF = 0x0A;      // Bessel 12db/s                                       10
    public static int IIR_TYPE_Bessel12_LPF = 0x0B;      // Bessel 12db/s                                       11
    public static int IIR_TYPE_Link12_HPF = 0x0C;       // Link 12db/s                                         12
    public static int IIR_TYPE_Link12_LPF = 0x0D;       // Link 12db/s                                         13
    public static int IIR_TYPE_Butter18_HPF = 0x0E;     // ButterWorth 18db/s
    public static int IIR_TYPE_Butter18_LPF = 0x0F;     // ButterWorth 18db/s
    public static int IIR_TYPE_Bessel18_HPF = 0x10;   // Bessel  18db/s
    public static int IIR_TYPE_Bessel18_LPF = 0x11;   // Bessel  18db/s
    public static int IIR_TYPE_Link18_HPF = 0x12;   // Link 18db/s
    public static int IIR_TYPE_Link18_LPF = 0x13;   // Link 18db/s
    public static int IIR_TYPE_Butter24_HPF = 0x14;   // ButterWorth 24db/s
    public static int IIR_TYPE_Butter24_LPF = 0x15;   // ButterWorth 24db/s
    public static int IIR_TYPE_Bessel24_HPF = 0x16;   // Bessel   24db/s
    public static int IIR_TYPE_Bessel24_LPF = 0x17;   // Bessel   24db/s
    public static int IIR_TYPE_Link24_HPF = 0x18;   // Link 24db/s
    public static int IIR_TYPE_Link24_LPF = 0x19;   // Link 24db/s  25
    public static int IIR_TYPE_Butter48_HPF = 0x1A;   // ButterWorth 48db/s
    public static int IIR_TYPE_Butter48_LPF = 0x1B;   // ButterWorth 48db/s
    public static int IIR_TYPE_Bessel48_HPF = 0x1C;   // Bessel  48db/s
    public static int IIR_TYPE_Bessel48_LPF = 0x1D;   // Bessel  48db/s
    public static int IIR_TYPE_Link48_HPF = 0x1E;   // Link 48db/s
    public static int IIR_TYPE_Link48_LPF = 0x1F;   // Link 48db/s 31
    public static int IIR_TYPE_USER12_HPF = 0x20;
    public static int IIR_TYPE_USER12_LPF = 0x21;
    public static int IIR_TYPE_USER18_HPF = 0x22;
    public static int IIR_TYPE_USER18_LPF = 0x23;
    public static int IIR_TYPE_USER24_HPF = 0x24;
    public static int IIR_TYPE_USER24_LPF = 0x25;
    public static int IIR_TYPE_Bypass1 = 0x26;//         38
    public static int IIR_TYPE_Butter6_HPF = 0x28;//      40  ButterWorth 6db/s
    public static int IIR_TYPE_Butter6_LPF = 0x29;//      41
    public static int IIR_TYPE_Bessel6_HPF = 0x2A;//      42   Bessel 6db/s
    public static int IIR_TYPE_Bessel6_LPF = 0x2B;//      43
    public static int IIR_TYPE_Link6_HPF = 0x2C;//      44
    public static int IIR_TYPE_Link6_LPF = 0x2D;//      45
    public static int IIR_TYPE_Butter30_HPF = 0x2E;//       46   ButterWorth 30db/s
    public static int IIR_TYPE_Butter30_LPF = 0x2F;//       47
    public static int IIR_TYPE_Bessel30_HPF = 0x30;//       48   Bessel   30db/s
    public static int IIR_TYPE_Bessel30_LPF = 0x31;//       49
    public static int IIR_TYPE_Link30_HPF = 0x32;//       50
    public static int IIR_TYPE_Link30_LPF = 0x33;//       51
    public static int IIR_TYPE_Butter36_HPF = 0x34;//       52   ButterWorth 36db/s
    public static int IIR_TYPE_Butter36_LPF = 0x35;//       53
    public static int IIR_TYPE_Bessel36_HPF = 0x36;//       54   Bessel   36db/s
    public static int IIR_TYPE_Bessel36_LPF = 0x37;//       55
    public static int IIR_TYPE_Link36_HPF = 0x38;//       56
    public static int IIR_TYPE_Link36_LPF = 0x39;//       57
    public static int IIR_TYPE_Butter42_HPF = 0x3A;//       58   ButterWorth 42db/s
    public static int IIR_TYPE_Butter42_LPF = 0x3B;//       59
    public static int IIR_TYPE_Bessel42_HPF = 0x3C;//       60  Bessel 42db/s
    public static int IIR_TYPE_Bessel42_LPF = 0x3D;//       61
    public static int IIR_TYPE_Link42_HPF = 0x3E;//       62
    public static int IIR_TYPE_Link42_LPF = 0x3F;//       63
    public static int IIR_TYPE_ButterOFF_HPF = 0x40;//       64   ButterWorth
    public static int IIR_TYPE_ButterOFF_LPF = 0x41;//       65
    public static int IIR_TYPE_BesselOFF_HPF = 0x42;//       66   Bessel
    public static int IIR_TYPE_BesselOFF_LPF = 0x43;/*67*/
    public static int IIR_TYPE_LinkOFF_HPF = 0x44;/*68*/
    public static int IIR_TYPE_LinkOFF_LPF = 0x45; /*69*/

    /**
     * Offsets of each family's block in LPF_TYPE_TAB and HPF_TYPE_TAB, which hold nine codes per
     * family: slopes 6 to 48 in steps of 6, then OFF.
     */
    public static int BUTTER_START_INDEX = 0;
    public static int BESSEL_START_INDEX = 9;
    public static int LINK_START_INDEX = 18;
    
    //LPF
    public static int[] LPF_TYPE_TAB_1 = {IIR_TYPE_Butter12_LPF,
            IIR_TYPE_Butter24_LPF,
            IIR_TYPE_Butter36_LPF};

    //HPF
    public static int[] HPF_TYPE_TAB_1 = {IIR_TYPE_Butter12_HPF,
            IIR_TYPE_Butter24_HPF,
            IIR_TYPE_Butter36_HPF
    };

    /**
     * Maps a family position 0, 1 or 2 to its block start; e.g. family 1 with the 24 slope (fourth
     * slot, offset 3) gives 9 + 3 = 12, which is IIR_TYPE_Bessel24_LPF in LPF_TYPE_TAB.
     */
    public static int[] TYPE_START_INDEX_TAB = {BUTTER_START_INDEX,//butter
            BESSEL_START_INDEX,//bes
            LINK_START_INDEX};//link


    //LPF
    public static int[] LPF_TYPE_TAB = {IIR_TYPE_Butter6_LPF,
            IIR_TYPE_Butter12_LPF,
            IIR_TYPE_Butter18_LPF,
            IIR_TYPE_Butter24_LPF,
            IIR_TYPE_Butter30_LPF,
            IIR_TYPE_Butter36_LPF,
            IIR_TYPE_Butter42_LPF,
            IIR_TYPE_Butter48_LPF,
            IIR_TYPE_ButterOFF_LPF,

            IIR_TYPE_Bessel6_LPF,
            IIR_TYPE_Bessel12_LPF,
            IIR_TYPE_Bessel18_LPF,
            IIR_TYPE_Bessel24_LPF,
            IIR_TYPE_Bessel30_LPF,
            IIR_TYPE_Bessel36_LPF,
            IIR_TYPE_Bessel42_LPF,
            IIR_TYPE_Bessel48_LPF,
            IIR_TYPE_BesselOFF_LPF,
            IIR_TYPE_Link6_LPF,
            IIR_TYPE_Link12_LPF,
            IIR_TYPE_Link18_LPF,
            IIR_TYPE_Link24_LPF,
            IIR_TYPE_Link30_LPF,
            IIR_TYPE_Link36_LPF,
            IIR_TYPE_Link42_LPF,
            IIR_TYPE_Link48_LPF,
            IIR_TYPE_LinkOFF_LPF};


    //HPF
    public static int[] HPF_TYPE_TAB = {IIR_TYPE_Butter6_HPF,
            IIR_TYPE_Butter12_HPF,
            IIR_TYPE_Butter18_HPF,
            IIR_TYPE_Butter24_HPF,
            IIR_TYPE_Butter30_HPF,
            IIR_TYPE_Butter36_HPF,
            IIR_TYPE_Butter42_HPF,
            IIR_TYPE_Butter48_HPF,
            IIR_TYPE_ButterOFF_HPF,

            IIR_TYPE_Bessel6_HPF,
            IIR_TYPE_Bessel12_HPF,
            IIR_TYPE_Bessel18_HPF,
            IIR_TYPE_Bessel24_HPF,
            IIR_TYPE_Bessel30_HPF,
            IIR_TYPE_Bessel36_HPF,
            IIR_TYPE_Bessel42_HPF,
            IIR_TYPE_Bessel48_HPF,
            IIR_TYPE_BesselOFF_HPF,
            IIR_TYPE_Link6_HPF,
            IIR_TYPE_Link12_HPF,
            IIR_TYPE_Link18_HPF,
            IIR_TYPE_Link24_HPF,
            IIR_TYPE_Link30_HPF,
            IIR_TYPE_Link36_HPF,
            IIR_TYPE_Link42_HPF,
            IIR_TYPE_Link48_HPF,
            IIR_TYPE_LinkOFF_HPF};

    public static int[] ATK_TAB = {
            2,
            4,
            6,
            8,
            16,
            32
    };

    public static int BoolToInt(boolean bit){
        return bit ? 1:0;
    }

    /**
     * Any nonzero value counts as true, so this is not the exact inverse of BoolToInt for inputs
     * other than 0 and 1.
     */
    public static boolean IntToBool(int dat){
        return (dat != 0) ;
    }

    /**
     * Below 100 the value is stored in tenths with bit 0x8000 set as a flag, e.g. 31.5 becomes 315
     * | 0x8000 = 0x813B; from 100 up only the whole part is kept, so 1000.7 becomes 1000. The cast
     * truncates, so 31.56 also gives 0x813B.
     */
    public static int FreqToNum(double f){//频率，低于100时放大10倍并置最高位
        int f_num;
        if(f < 100){
            f_num = ((int)(f * 10)) | 0x8000;
        }
        else{
            f_num = (int)f;
        }
        return f_num;
    }

    public static int GainToNum(double g){//增益
        // Stored in tenths with an offset of 500 so negative gains stay positive: -3.5 gives 465
        // and 12 gives 620; the cast truncates toward zero.
        int g_num = (int)(10 * g + 500);
        return g_num;
    }

    public static int QToNum(double q){//Q值
        // Hundredths, truncated: 0.707 gives 70, and NumToQ turns that back into 0.7. The tiny
        // nudge keeps a product such as 100 * 0.29 = 28.999999999999996 from truncating to 28.
        int q_num = (int)(100 * q + 1e-9);
        return q_num;
    }

    public static int TimeToNum(double tm){//时间
        // Tenths, truncated, as are AttackToNum and ratioToNum below; 2.55 gives 25.
        int tm_num = (int)(10 * tm);
        return tm_num;
    }

    public static int VolToNum(boolean phase,int v){//音量

        int vol = v;
        // Phase false is encoded by adding 500 and phase true by leaving v alone, e.g. v = 120
        // gives 620 or 120. NumToVol and getVolPhase read this back, which only round-trips for v
        // from 0 to 499.
        if(!phase){//相位为false时加500偏移
            vol += 500;
        }
        return vol;
    }

    public static int ThresholdToNum(double threshold){
        // Offset of 100, e.g. -20 gives 80; fractions are truncated toward zero, so -20.5 gives
        // 79.
        return  (int)(100 + threshold);
    }

    public static int AttackToNum(double atk){
        return  (int)(10 * atk);
    }

    public static int ratioToNum(double ratio){
        return  (int)(10 * ratio);
    }

    //////////////////////////////////////////////////因为num和展示的数据有差异，所以需要转换///////////////////////////////////////////////////////////
    public static double NumToFreq(int f_num){
       double freq;
       // The 0x8000 flag set by FreqToNum marks a value in tenths: 0x813B gives 315 / 10 = 31.5,
       // while 1000 comes back as 1000.0. Values from 100 up only read back unchanged while they
       // stay below 0x8000.
       if((f_num & 0x8000) > 0){
           freq = (f_num & 0x7fff) / 10.0;
       }
       else{
           freq = (f_num & 0x7fff);
       }

       return freq;
    }

    public static double NumToGain(int g_num){//增益
        // Removes the 500 offset and the factor 10: 465 gives -3.5.
        double gain = (g_num - 500) / 10.0;
        return gain;
    }

    public static double NumToQ(int q_num){//Q值
        double q = q_num / 100.0;
        return q;
    }

    public static double NumToTime(int tm_num){//时间
        double tm = tm_num / 10.0;
        return tm;
    }

    public static int NumToVol(int v_num){//音量
        int vol = v_num;

        // 500 and above is treated as phase false and loses the offset, e.g. 620 gives 120;
        // smaller numbers are returned as they are.
        if(vol >= 500){
            vol -= 500;
        }

        return vol;
    }

    public static boolean getVolPhase(int v_num){//相位
        // True for numbers below 500, matching VolToNum, where phase true adds no offset.
        return (v_num < 500);
    }

    public static double NumToThreshold(int t_num){//阈值
        // Undoes ThresholdToNum's offset: 80 gives -20.0.
        return  t_num - 100;
    }

    public static double NumToAttack(int atk_num){
        return atk_num / 10.0;
    }

    public static double NumToRatio(int ratio_num){
        return ratio_num / 10.0;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static double NumToDelayM(int delay_num){//延时转换为距离(米)
        // delay_num is divided by 10 and by 1000 and multiplied by 346, then rounded to two
        // decimals by adding 0.5 to the hundredths and truncating. 100 gives 3.46, and 29 gives
        // 1.0034 and so 1.0; for negative input the truncation rounds toward zero instead of half
        // up.
        double mValue = delay_num / 10.0 /1000.0 * 346;
        //四舍五入小数位
        return ((int)(mValue * 100 + 0.5)) / 100.0;
    }


    //获取索引（电平等）
    public static int getTabIndex(double[] tab,double value){
        // Scans for the first entry not below value, then picks whichever of it and the entry
        // before is nearer. E.g. with {10, 20, 40}, 28 gives index 1 because 40 - 28 = 12 exceeds
        // 28 - 20 = 8, and 30 also gives 1 since ties go to the lower index. The table must be
        // ascending for this to find the nearest entry.
        int index = 0;
        int i;
        for(i=0;i<tab.length;i++){
            if(value <= tab[i]){
                //取最接近的索引
                if(i == 0){
                    index = i;
                }
                else{
                    double ratio1,ratio2;
                    ratio1 = tab[i] - value;
                    ratio2 = value - tab[i - 1];
                    if(ratio1 < ratio2){
                        index = i;
                    }
                    else {
                        index = i - 1;
                    }
                }
                break;
            }
        }

        // 由于大于最大值，故返回最大值所在的index
        if(i == tab.length){
            index = i - 1;
        }

        return index;
    }
    /**
     * Same nearest-entry search as getTabIndex over TabMainUtil.TAB_FREQ: below the first entry
     * gives 0, above the last gives the last index, and an exact midpoint between two entries
     * gives the lower one.
     */
    public static int getFreqTabIndex(double freq){
        int index = 0;
        int i;
        for(i=0;i<TabMainUtil.TAB_FREQ.length;i++){
            if(freq <= TabMainUtil.TAB_FREQ[i]){
                if(i == 0){
                    index = i;
                }
                else{
                    double ratio1 = TabMainUtil.TAB_FREQ[i] - freq;
                    double ratio2 = freq - TabMainUtil.TAB_FREQ[i-1];
                    if(ratio1 < ratio2){
                        index = i;
                    }
                    else{
                        index = i - 1;
                    }
                }

                break;
            }
        }

        // 由于大于最大值，故返回最大值所在的index
        if(i == TabMainUtil.TAB_FREQ.length){
            index = i - 1;
        }
        return index;
    }

    /**
     * Same search again over TabMainUtil.TAB_Q, with the same end and tie cases.
     */
    public static int getQTabIndex(double qfactor){
        int index = 0;
        int i;
        for(i=0;i<TabMainUtil.TAB_Q.length;i++){
            if(qfactor <= TabMainUtil.TAB_Q[i]){
                if(i == 0){
                    index = i;
                }
                else{
                    double ratio1 = TabMainUtil.TAB_Q[i] - qfactor;
                    double ratio2 = qfactor - TabMainUtil.TAB_Q[i - 1];
                    if(ratio1 < ratio2){
                        index = i;
                    }
                    else{
                        index = i - 1;
                    }
                }
                break;
            }
        }

        // 由于大于最大值，故返回最大值所在的index
        if(i == TabMainUtil.TAB_Q.length){
            index = i - 1;
        }
        return index;
    }
}
