/*
 * Turns raw per-axis samples from a connected sensor into a time waveform, a one-sided magnitude
 * spectrum, a packed complex spectrum and one RMS-style value. run() first requests per-axis scale
 * factors (the MODULUS step), and only when that reply arrives does it request the raw samples
 * (the AD step). Each axis's samples then go through oneDirectionGo: mean removal and scaling,
 * FFT, integration for some signal types, an SU100T-only amplitude correction, a band cut at both
 * ends, and then spectrum and value. Results leave only through the empty on* hooks, which a
 * subclass overrides.
 */
package com.evnelor.libskfandble.easy;

import android.util.Log;

import com.evnelor.libskfandble.BleDevice;
import com.evnelor.libskfandble.Product;
import com.evnelor.libskfandble.component.Complex;
import com.evnelor.libskfandble.component.FFT;
import com.evnelor.libskfandble.data.B1_SampleData;
import com.evnelor.libskfandble.exception.BleException;
import com.evnelor.libskfandble.interfaces.ADModulus_CB;
import com.evnelor.libskfandble.interfaces.AD_CB;
import com.evnelor.libskfandble.interfaces.MBP_CB.XYZ;
import com.evnelor.libskfandble.util.ByteUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * AD2MBP 将ad（按照采样时下发的配置ad）转成波形、频谱和有效值
 *
 * ad -> 波形 频谱 有效值
 */
public class AD2MBP implements Runnable{
    /**
     * Set from the raw-sample request just before it is sent, so it holds a value only after getAD
     * has run.
     */
    public byte _sampleLen;//从采集波形里获知，供外部使用 按照sdk采集波形得到的长度
    /**
     * Copied onto both the modulus request and the raw-sample request to choose which axes the
     * device returns.
     */
    boolean isX = false,isY = false,isZ = false;

    /**
     * Per-axis scale factors filled in by the modulus reply; step1_avg multiplies every sample by
     * them, so they must arrive before the AD step delivers data.
     */
    private float sX = Float.MAX_VALUE,sY = Float.MAX_VALUE,sZ = Float.MAX_VALUE;
    /**幅值矫正因子 x/y/z轴，仅SU100T使用
     */
    private final float _mmX[] = {	1.00000f,	1.00000f,	1.03435f,	1.11264f,	1.13439f,	1.19832f,
            1.27250f,	1.35284f,	1.47147f,	1.48244f,	1.70263f,	1.85083f,	1.98115f,	2.33977f,	2.52081f,	2.72287f,	3.01951f,	3.41151f,	3.98213f,	4.72119f	};
    /**
     * Like _mmX, each entry is the factor for one bin whose frequency is an exact multiple of 50
     * Hz, counted from bin 0; modify_modulus reuses the last entry once an axis runs past 20 such
     * bins.
     */
    private final float _mmY[] ={1.00000f,	1.00000f,	1.00000f,	1.00000f,	1.02238f,	1.04117f,	1.05493f,	1.05889f,	1.06846f,	1.09215f,	1.09787f,	1.13255f,	1.18464f,	1.19444f,	1.34369f,	1.36309f,	1.41873f,	1.51795f,	1.76370f,	1.96633f};
    private final float _mmZ[]={1.00000f,	1.00000f,	1.00000f,	1.00000f,	1.01488f,	1.02492f,	1.03480f,	1.04525f,	1.05322f,	1.05977f,	1.06659f,	1.07351f,	1.08699f,
            1.09479f,	1.13043f,	1.13999f,	1.15429f,	1.15752f,	1.16402f,	1.17297f	};

    /**
     * Only SU100P requests carry these two values; setParam changes them and recomputes _deltaX.
     */
    float fs = 12800;//允许运行时修改 通过setParam传入
    int blockSize = 2048;//允许运行时修改 通过setParam传入

    Recipe recipe;

    byte signalType;
    Product product;
    /**
     * Width of one FFT bin in Hz; integration, the 10 Hz band cut and the 50 Hz correction all
     * multiply bin indices by it.
     */
    float _deltaX;

    /**
     * @param bleDevice after connected
     * @param signalType signal type
     * @param isX true: acquire X direction
     * @param isY true: acquire Y direction
     * @param isZ true: acquire Z direction
     */
    public AD2MBP(BleDevice bleDevice, byte signalType, boolean isX,boolean isY,boolean isZ){
        recipe =  new Recipe(bleDevice);
        this.signalType = signalType;
        product = bleDevice.getProduct();
        // The bin width is looked up for a sample rate of 2.56 times getFrequence and a block of
        // 2.56 times getLines, truncated to int.
        this._deltaX = product.getDelta_Pinpu(signalType, product.getFrequence(signalType) * 2.56f,(int) (product.getLines(signalType) * 2.56f));
        this.isX = isX;
        this.isY = isY;
        this.isZ = isZ;
    }
    /**
     * Leaves recipe null, so run() cannot be used after this constructor; oneDirectionGo and the
     * step methods still work on samples the caller supplies.
     */
    public AD2MBP(Product product, byte signalType, boolean isX,boolean isY,boolean isZ){
        this.signalType = signalType;
        this.product = product;
        this._deltaX = product.getDelta_Pinpu(signalType, product.getFrequence(signalType) * 2.56f,(int) (product.getLines(signalType) * 2.56f));
        this.isX = isX;
        this.isY = isY;
        this.isZ = isZ;
    }
    /**
     * The type argument only feeds the bin-width lookup; signalType, which picks integration and
     * value scaling, is not changed.
     */
    public void setParam(byte type, float fs, int blockSize){
        this.fs = fs;
        this.blockSize = blockSize;
        this._deltaX = product.getDelta_Pinpu(type,fs,blockSize);
        Log.i("test",getClass().getSimpleName()+" AD2MP  _deltaX "+_deltaX+" fs "+this.fs+" blockSize "+this.blockSize);
    }

    enum Step {
        MODULUS,
        AD
    }
    private void processStep(Step step){
        switch (step){
            case MODULUS:
                getModulus();
                break;
            case AD:
                getAD();
                break;
            default:
                break;
        }
    }
    private void getModulus(){
        B1_SampleData rq_modulus = B1_SampleData.getInstance(product,signalType,B1_SampleData.DataType.AD);
        // Only SU100P gets an explicit point count and sample rate; other products keep whatever
        // getInstance sets up.
        if(product ==Product.SU100P) {
            rq_modulus.setSampleLen(B1_SampleData.PointCount2Byte(blockSize));
            rq_modulus.setSampleRate(B1_SampleData.SampleRate2Byte((int) fs));
        }
        rq_modulus.isX = isX;
        rq_modulus.isY = isY;
        rq_modulus.isZ = isZ;
        // onXYZ chains into the AD step, so raw samples are requested only after the scale factors
        // have arrived; a failure ends the chain through onFail.
        recipe.getADModulus(rq_modulus, new ADModulus_CB() {
            @Override
            public void onXYZ(float mx, float my, float mz) {
                sX = mx;
                sY = my;
                sZ = mz;
                processStep(Step.AD);
            }

            @Override
            public void onFail_UI(BleException bleException) {
                AD2MBP.this.onFail(bleException);
            }
        });
    }
    private void getAD(){
        B1_SampleData rq_ad = B1_SampleData.getInstance(product,signalType,B1_SampleData.DataType.RAW);
        if(product ==Product.SU100P) {
            rq_ad.setSampleLen(B1_SampleData.PointCount2Byte(blockSize));
            rq_ad.setSampleRate(B1_SampleData.SampleRate2Byte((int) fs));
        }

        rq_ad.isX = isX;
        rq_ad.isY = isY;
        rq_ad.isZ = isZ;
        // Recorded here so callers can read the length that was actually requested.
        _sampleLen = rq_ad.getSampleLen();
        recipe.getAD(rq_ad, new AD_CB() {
            @Override
            public void onDataX(float[] xs) {
                oneDirectionGo(xs, sX, XYZ.x);
            }
            @Override
            public void onDataY(float[] ys) {
                oneDirectionGo(ys, sY, XYZ.y);
            }
            @Override
            public void onDataZ(float[] zs) {
                oneDirectionGo(zs, sZ, XYZ.z);
            }
            @Override
            public void onCompleted() {
                AD2MBP.this.onCompleted();
            }
            @Override
            public void onFail_UI(BleException bleException) {
                AD2MBP.this.onFail(bleException);
            }
        });
    }

    /**
     * Holds one axis's results; oneDirectionGo copies _deltaX into deltaSpectrum after the step
     * methods fill the arrays.
     */
    class BoxingPinpu implements Serializable{
        public float[] boxing;
        public float[] pinpu;//spectrum
        public byte[] pinpu_cx;
        public float deltaSpectrum;//current axis delta spectrum
        public float value;//current described value
        public String bulkPath;

        public BoxingPinpu(){}
    }

    /**
     * step1_avg changes adFs in place, so afterwards the caller's array holds the scaled samples.
     * The hooks fire in the order onBoxing, onPinpu_Complex, onPinpu, onMathValue.
     */
    public BoxingPinpu oneDirectionGo(float[] adFs,float modulus,XYZ axis){
        Log.i("test",getClass().getSimpleName()+" oneDirectionGo adFs len "+(adFs==null?"0":adFs.length));
        step1_avg(adFs,modulus,axis);
        BoxingPinpu r = step2_category(adFs, modulus,axis);
        r.deltaSpectrum = _deltaX;

        return r;
    }
    /**
     * 这个函数的目的是去除直流,如果不使用avg[参与计算],得到的频谱在起始点就突然往下掉,暂时这样处理
     * 原始ad数据变成了float
     * @param adFs
     */
    public void step1_avg(float[] adFs, float modulus, XYZ axis){
        // A null array throws here, before any hook fires.
        if(adFs == null){
            throw new NullPointerException("adFs == null");
        }
        float avg = 0;
        int len = adFs.length;
        float sum =0;
        for (float ad : adFs)sum+=ad;
        // Example: samples {1,2,3} with modulus 2 give avg 2 and become {-2,0,2}.
        avg = sum/len;
        // For signalType 3 the mean is kept, so {1,2,3} with modulus 2 becomes {2,4,6}, and
        // step2_a shows exactly these values as the waveform.
        if (signalType==3)
            avg = 0;
        for(int i= 0;i<adFs.length;i++)adFs[i] = (adFs[i]-avg)*modulus;
    }
    /**
     * 模1
     */
    public BoxingPinpu step2_category(float[] adFs, float modulus, XYZ axis){
        // Types 0 and 3 skip integration; every other type goes through step2_vd.
        if (signalType != 0 && signalType != 3)
            return step2_vd(step3_fft(adFs,modulus), axis);
        return step2_a(adFs,step3_fft(adFs,modulus), axis);
    }
    /**
     * 积分后计算 模2
     */
    public BoxingPinpu step2_vd(Complex[] ms, XYZ axis){
        BoxingPinpu bp = new BoxingPinpu();
        //积分
        if(signalType == 1)
            calJiFen(ms);//速度
        else {
            calJiFen(ms);//位移
            calJiFen(ms);//速度
        }
        //过滤
        if(product ==Product.SU100T)
            modify_modulus(ms, axis);
        modify_qudipin(ms);
        // The waveform is the real part of the inverse transform; the imaginary parts are dropped.
        Complex[] ns = FFT.ifft(ms);
        float foa[] = new float[ns.length];
        for(int i=0;i<ns.length;i++)foa[i] = (float) ns[i].re();
        onBoxing(foa, axis);
        bp.boxing = foa;
        bp.pinpu_cx = cal_pinpu_complex(ms, axis);
        float[] pn = shishu_Pinpu(ms);
        onPinpu(pn, axis);
        bp.pinpu = pn;
        // From the spectrum over its first N/2.56 lines, as in step2_a (e.g. 2048/2.56 = 800).
        float value = cal_value(pn,(int)(ms.length/2.56f));
        onMathValue(value, axis);
        return bp;
    }
    /**
     * 不积分 模2
     */
    public BoxingPinpu step2_a(float adFs[], Complex[] ms, XYZ axis){
        BoxingPinpu bp = new BoxingPinpu();
        //过滤
        if(product ==Product.SU100T)
            modify_modulus(ms, axis);
        modify_qudipin(ms);
        float[] foa = null;
        // The type 0 waveform is rebuilt from the filtered spectrum, so it carries nothing below
        // 10 Hz; ms itself still feeds the spectrum below.
        if(signalType == 0){
            Complex[] cn = FFT.ifft(ms.clone());
            foa = new float[cn.length];
            for(int i=0;i<cn.length;i++)foa[i] = (float) cn[i].re();
            bp.boxing = foa;
            onBoxing(foa, axis);
        }else if(signalType == 3){
            // The type 3 waveform is the scaled samples from step1_avg, untouched by the band cut.
            foa = adFs;
            bp.boxing = foa;
            onBoxing(adFs, axis);
        }
        bp.pinpu_cx = cal_pinpu_complex(ms, axis);
        float[] pn = shishu_Pinpu(ms);
        bp.pinpu = pn;
        onPinpu(pn, axis);
        // The value comes from the spectrum over its first N/2.56 lines.
        float value = cal_value(pn,(int)(ms.length/2.56f));
        onMathValue(value, axis);
        return bp;
    }
    /**
     * 模1
     */
    public Complex[] step3_fft(float[] adFs, float modulus){
        Log.i("test",getClass().getSimpleName()+"<---------------------step3_fft  len "+(adFs==null?"0":adFs.length));
        Complex[] rc = FFT.fft(ad2cfloat(adFs,modulus));
        Log.i("test",getClass().getSimpleName()+"--------------------->step3_fft  len "+(rc!=null?rc.length:"0"));
        return rc;
    }
    /**
     * 按轴的矫正因子修正每50Hz处的幅值
     *
     * 模1
     */
    public void modify_modulus(Complex[] ms, XYZ axis){
        float[] factor = null;
        switch (axis) {
            case x:factor = _mmX;break;
            case y:factor = _mmY;break;
            case z:factor = _mmZ;break;
            default:break;
        }
        float f = 1;
        int xLen = ms.length/2,factorIndex=0;
        for(int i=0;i<xLen;i++){
            // A bin counts only if its frequency is an exact multiple of 50 Hz. With _deltaX 6.25,
            // bins 0, 8 and 16 get factor[0], factor[1] and factor[2], and every other bin is
            // multiplied by 1.
            if(_deltaX*i%50 == 0){
                f = factorIndex<factor.length?factor[factorIndex]:factor[factor.length-1];
                factorIndex++;
            }else
                f = 1;
            ms[i] =new Complex(ms[i].re()*f, ms[i].im()*f);
        }
        // The upper half is walked down from the last bin with its own counter, and each bin is
        // tested on i*_deltaX the same way.
        for(int i=ms.length-1,upperFactorIndex=0;i>=xLen;i--){
            if(_deltaX*i%50 == 0){
                f = upperFactorIndex<factor.length?factor[upperFactorIndex]:factor[factor.length-1];
                upperFactorIndex++;
            }else
                f = 1;
            ms[i] =new Complex(ms[i].re()*f, ms[i].im()*f);
        }
    }
    /**
     * 低于10Hz的点全部置零，10Hz处乘0.8；
     * 高于Fmax-10的点全部置零，Fmax-10处乘0.8
     */
    public void modify_qudipin(Complex[] ms){
        // Zeroes bins below 10 Hz and scales an exact 10 Hz bin by 0.8, then at the first bin
        // above 10 Hz cuts the top end and returns. Example with _deltaX 2.5 and 2048 bins: bins
        // 0-3 are zeroed and bin 4 is scaled. Then upper = 2047*2.5-10 = 5107.5, so bins 2044-2047
        // are zeroed, bin 2043 is scaled, and bin 2042 ends the loop.
        for(int i=0;;i++){
            if(i*_deltaX<10)ms[i] = new Complex(0,0);
            else if(i*_deltaX==10){
                ms[i].re *= 0.8;
                ms[i].im *= 0.8;
            }else{
                for(int j=ms.length-1;;j--){
                    float upper = (ms.length-1)*_deltaX-10;
                    if(j*_deltaX>upper)ms[j] = new Complex(0,0);
                    else if(j*_deltaX==upper){
                        ms[j].re *= 0.8;
                        ms[j].im *= 0.8;
                    }else
                        return;
                }
            }
        }
    }
    public float[] shishu_Pinpu(Complex[] ms){
        // Keeps N/2.56 + 1 bins, for example 801 for 2048 points, each scaled by 2/N into a
        // one-sided amplitude; a sine of amplitude A that falls on a bin gives about A there.
        int ppLen = (int) (ms.length/2.56)+1;
        float[] pinpu = new float[ppLen];
        for(int i=0;i<pinpu.length;i++)
            // 频谱幅值 ：= ms[i].abs()*2 / xLen
            pinpu[i] = (float) ms[i].abs()*2/ms.length;
        return pinpu;
    }
    /**
     * 计算频谱序列。
     * @param bc 采样数据。
     * @return 频谱序列。
     */
    public static List<Float> b2p(List<Float> bc) {
        List<Float> spectrum = new ArrayList<>();
        // FFT变换
        Complex[] msfxc = new Complex[bc.size()];
        float bfc;
        for (int i = 0; i < bc.size(); i++) {
            bfc = bc.get(i);
            msfxc[i] = new Complex(bfc, 0.0);
        }
        Complex[] complexSpectrum = FFT.fft(msfxc);

        // FFT之后的数据标准化
        int sLen = (int) (complexSpectrum.length / 2.56);

        float value;
        int xLen = complexSpectrum.length;
        for (int i = 0; i < sLen; i++) {
            value = (float) complexSpectrum[i].abs() * 2 / xLen;
            spectrum.add(value);
        }
        return spectrum;
    }
    public float calDeltaX_Pinpu(){
        // Fixed widths by type; unlike _deltaX, these ignore the product and setParam.
        if(signalType == 0)return 6.25f;
        return 2.5f;
    }
    public Complex[] ad2cfloat(float[] adFs, float modulus){
        if(adFs == null){
            throw new NullPointerException("adFs == null");
        }
        Complex[] ms = new Complex[adFs.length];
        for(int i=0;i<adFs.length;i++){
            ms[i] = new Complex(adFs[i],0);
        }
        return ms;
    }
    /**
     * Divides every bin by its frequency through doJifen, and bin 0 becomes 0. Bins in the upper
     * half use index N-i, so each mirrored bin is divided by the same frequency as its partner.
     */
    public void calJiFen(Complex[] ms){
        for(int i=0;i<ms.length/2;i++){
            float realD = (float) ms[i].re();
            float imageD = (float) ms[i].im();
            ms[i] = new Complex(doJifen(realD, i), doJifen(imageD, i));
        }
        for(int i=ms.length/2;i<ms.length;i++){
            float realD = (float) ms[i].re();
            float imageD = (float) ms[i].im();
            ms[i] = new Complex(doJifen(realD, (ms.length-i)), doJifen(imageD, ms.length-i));
        }
    }
    /**
     * Example: with _deltaX 2.5, bin 4 is 10 Hz, so y is multiplied by 1000/(2π·10) ≈ 15.9.
     */
    public float doJifen(float y,int i){
        if(i == 0) return 0;
        else return (float) (y*1000/(2.0*Math.PI*_deltaX*i));
    }
    /**
     * @param avg_freq
     * @return 有效值
     */
    private float doJunFangGen(float[] avg_freq){
        float value = 0;
        for(int i = 0;i<avg_freq.length;i++)
            value += i ==0 || i==avg_freq.length-1?
                    avg_freq[i]*avg_freq[i]/2f:
                    avg_freq[i]*avg_freq[i];
        return (float) Math.sqrt(value/2f);
    }
    private byte[] cal_pinpu_complex(Complex[] ms, XYZ axis){
        // Uses 8 bytes per bin for all N bins, with the real part at 8*i and the imaginary part at
        // 8*i+4 in the byte order ByteUtil.float2bytes gives; it fires onPinpu_Complex before
        // returning.
        byte[] ps = new byte[8*ms.length];
        for(int i=0;i<ms.length;i++){
            Complex mc = ms[i];
            float real = (float) mc.re();
            float image = (float) mc.im();
            byte[] r = ByteUtil.float2bytes(real);
            byte[] im = ByteUtil.float2bytes(image);
            System.arraycopy(r, 0, ps, 8*i, 4);
            System.arraycopy(im, 0, ps, 8*i+4, 4);
        }
        onPinpu_Complex(ps, axis);
        return ps;
    }
    /**
     * Uses the same half-weighted sum as doJunFangGen over the first xLen spectrum lines. A single
     * amplitude-1 line inside the range gives sqrt(1/2) ≈ 0.707. Type 0 multiplies this by √2 to
     * get 1.0, types 2 and 3 by 2√2 to get 2.0, and type 1 is left unscaled.
     */
    private float cal_value(float ads[],int xLen){
        float value = 0;
        for(int i = 0;i<xLen;i++)
            value += i ==0 || i==xLen-1?
                    ads[i]*ads[i]/2f:
                    ads[i]*ads[i];
        float zhendong = (float) Math.sqrt(value/2f);
        if(signalType == 0)
            zhendong *= 1.4142135f;
        else if(signalType == 2 || signalType == 3)
            zhendong *= 2.828427f;
        Log.i("test", getClass().getSimpleName()+" cal_value  signal type "+signalType+" value "+zhendong);
        return zhendong;
    }

    @Override
    public void run() {
        processStep(Step.MODULUS);
    }

    /* ======= CALL BACK ========= */
    /**
     * @param boxing
     * @param axis
     */
    public void onBoxing(float[] boxing, XYZ axis){}

    /**
     * @param pinpu
     * @param axis
     */
    public void onPinpu(float[] pinpu, XYZ axis){}

    /**
     *
     * @param pc_complex length= 8*ms.length，float、float
     * @param axis
     */
    public void onPinpu_Complex(byte[] pc_complex, XYZ axis){}

    /**
     *
     * @param mvalue RMS value
     * @param axis
     */
    public void onMathValue(float mvalue, XYZ axis){}

    /**
     * @param bleException
     */
    public void onFail(BleException bleException){}

    /**
     * Called when acquisition has completed.
     */
    public void onCompleted(){}
    /* =========================== */

}
