/*
 * Holds a user profile in memory as one process-wide object, filled section by section. Each call
 * to setp2, setP3, setP4, setP5 or setP6 overwrites all fields of its section at once. The
 * numbered getters return those values by argument position; for example, getP4_3 returns the
 * third argument of setP4. A separate boolean per section records whether that section was
 * modified, but no setter touches these flags, so callers must set and clear them. getInstance
 * creates the instance on first use, and any direct construction replaces it.
 */
package com.melsavo.app.gestores;

import java.util.Map;

public class PerfilManager {
    /**
     * Shared instance; the public constructor also assigns it.
     */
    private static PerfilManager manager;

    /**
     * Section 2 values, written together by setp2 and read by getP2_1 to getP2_12 with matching
     * numbers. m2_3 is a map and m2_11 is the only int.
     */
    private String m2_1;
    private String m2_2;
    private Map<Integer, String> m2_3;
    private String m2_4;
    private String m2_5;
    private String m2_6;
    private String m2_7;
    private String m2_8;
    private String m2_9;
    private String m2_10;
    private String m2_12;
    private int m2_11;

    /**
     * Section 4 values in setP4 argument order, read from getP4_1 (mCOM) through getP4_10 (mCUL).
     */
    private String mCOM;
    private String mREF;
    private String mIRR;
    private String mDET;
    private String mESP;
    private String mOPT;
    private String mEDU;
    private String mROM;
    private String mHUM;
    private String mCUL;

    /**
     * Section 3 values: five maps that stay null until setP3 runs, and mPDE, which reads 0 until
     * then. getP3_1 to getP3_5 return the maps in order, and getP3_6 returns mPDE.
     */
    private Map<Integer, String> mAFI = null;
    private Map<Integer, String> mMUS = null;
    private Map<Integer, String> mCIN = null;
    private Map<Integer, String> mFDE = null;
    private Map<Integer, String> mLFR = null;
    private int mPDE = 0;

    /**
     * Section 5 values, read from getP5_1 (mALT) through getP5_14 (mBEB); getP5_15 returns the
     * mIDI map.
     */
    private String mALT;
    private String mPES;
    private String mCON;
    private String mAPA;
    private String mOSX;
    private String mORI;
    private String mREG;
    private String mPRA;
    private String mEST;
    private String mTRA;
    private String mPAR;
    private String mHIJ;
    private String mFUM;
    private String mBEB;
    private Map<Integer, String> mIDI;

    /**
     * Section 6 holds this single string, written by setP6 and read by getP6_1.
     */
    private String mDES;

    /**
     * One flag per section 2 to 6, each false from construction until the caller sets it.
     */
    private boolean p2Modificado;
    private boolean p3Modificado;
    private boolean p4Modificado;
    private boolean p5Modificado;
    private boolean p6Modificado;



    public PerfilManager() {
        // Sets the section 5 fields to null explicitly, which is also their default; the other
        // sections rely on defaults alone.
        mIDI = null;
        mALT = null;
        mPES = null;
        mCON = null;
        mAPA = null;
        mOSX = null;
        mORI = null;
        mREG = null;
        mPRA = null;
        mEST = null;
        mTRA = null;
        mPAR = null;
        mHIJ = null;
        mFUM = null;
        mBEB = null;
        manager = this;
    }

    public static PerfilManager getInstance() {
        if (manager == null) {
            manager = new PerfilManager();
        }
        return manager;
    }

    /**
     * Stores the maps by reference, so later changes the caller makes to one of them show through
     * getP3_1 to getP3_5. Passing null for a map clears it.
     */
    public void setP3(Map<Integer, String> mAFI, Map<Integer, String> mMUS, Map<Integer, String> mCIN,
                             Map<Integer, String> mFDE, Map<Integer, String> mLFR, int mPDE) {
        this.mAFI = mAFI;
        this.mMUS = mMUS;
        this.mCIN = mCIN;
        this.mFDE = mFDE;
        this.mLFR = mLFR;
        this.mPDE = mPDE;
    }

    /**
     * Arguments are stored purely by position and nothing checks them. A caller that swaps two of
     * them also swaps what the matching numbered getters return.
     */
    public void setP4(String mCOM, String mREF, String mIRR, String mDET, String mESP, String mOPT, String mEDU, String mROM, String mHUM, String mCUL) {
        this.mCOM = mCOM;
        this.mREF = mREF;
        this.mIRR = mIRR;
        this.mDET = mDET;
        this.mESP = mESP;
        this.mOPT = mOPT;
        this.mEDU = mEDU;
        this.mROM = mROM;
        this.mHUM = mHUM;
        this.mCUL = mCUL;
    }

    /**
     * Fifteen values in one call, where getP5_n returns argument n; for example, getP5_9 returns
     * the ninth argument, stored as mEST.
     */
    public void setP5(String mALT, String mPES, String mCON, String mAPA, String mOSX, String mORI, String mREG, String mPRA, String mEST, String mTRA, String mPAR, String mHIJ, String mFUM, String mBEB, Map<Integer,String> mIDI) {
        this.mALT = mALT;
        this.mPES = mPES;
        this.mCON = mCON;
        this.mAPA = mAPA;
        this.mOSX = mOSX;
        this.mORI = mORI;
        this.mREG = mREG;
        this.mPRA = mPRA;
        this.mEST = mEST;
        this.mTRA = mTRA;
        this.mPAR = mPAR;
        this.mHIJ = mHIJ;
        this.mFUM = mFUM;
        this.mBEB = mBEB;
        this.mIDI = mIDI;
    }

    /**
     * Overwrites the single section 6 value; null is stored as given.
     */
    public void setP6(String mDES) {
        this.mDES = mDES;
    }

    public String getP4_1() {
        return mCOM;
    }

    public String getP4_2() {
        return mREF;
    }

    public String getP4_3() {
        return mIRR;
    }

    public String getP4_4() {
        return mDET;
    }

    public String getP4_5() {
        return mESP;
    }

    public String getP4_6() {
        return mOPT;
    }

    public String getP4_7() {
        return mEDU;
    }

    public String getP4_8() {
        return mROM;
    }

    public String getP4_9() {
        return mHUM;
    }

    public String getP4_10() {
        return mCUL;
    }

    public Map<Integer, String> getP3_1() {
        return mAFI;
    }

    public Map<Integer, String> getP3_2() {
        return mMUS;
    }

    public Map<Integer, String> getP3_3() {
        return mCIN;
    }

    public Map<Integer, String> getP3_4() {
        return mFDE;
    }

    public Map<Integer, String> getP3_5() {
        return mLFR;
    }

    public int getP3_6() {
        return mPDE;
    }

    public String getP5_1() {
        return mALT;
    }

    public String getP5_2() {
        return mPES;
    }

    public String getP5_3() {
        return mCON;
    }

    public String getP5_4() {
        return mAPA;
    }

    public String getP5_5() {
        return mOSX;
    }

    public String getP5_6() {
        return mORI;
    }

    public String getP5_7() {
        return mREG;
    }

    public String getP5_8() {
        return mPRA;
    }

    public String getP5_9() {
        return mEST;
    }

    public String getP5_10() {
        return mTRA;
    }

    public String getP5_11() {
        return mPAR;
    }

    public String getP5_12() {
        return mHIJ;
    }

    public String getP5_13() {
        return mFUM;
    }

    public String getP5_14() {
        return mBEB;
    }

    public Map<Integer,String> getP5_15() {
        return mIDI;
    }

    public String getP6_1() {
        return mDES;
    }

    /**
     * Reports only what setP3Modificado last stored; calling setP3 does not change it.
     */
    public boolean isP3Modificado() {
        return p3Modificado;
    }

    public void setP3Modificado(boolean p3Modificado) {
        this.p3Modificado = p3Modificado;
    }

    public boolean isP4Modificado() {
        return p4Modificado;
    }

    public void setP4Modificado(boolean p4Modificado) {
        this.p4Modificado = p4Modificado;
    }

    public boolean isP5Modificado() {
        return p5Modificado;
    }

    public void setP5Modificado(boolean p5Modificado) {
        this.p5Modificado = p5Modificado;
    }

    public boolean isP6Modificado() {
        return p6Modificado;
    }

    public void setP6Modificado(boolean p6Modificado) {
        this.p6Modificado = p6Modificado;
    }

    public boolean isP2Modificado() {
        return p2Modificado;
    }

    public void setP2Modificado(boolean p2Modificado) {
        this.p2Modificado = p2Modificado;
    }

    /**
     * Positions follow the parameter list, so getP2_11 returns the int argument and getP2_12 the
     * last string, whatever order the fields are declared in.
     */
    public void setp2(String P2_1, String P2_2, Map<Integer, String> P2_3, String P2_4, String P2_5, String P2_6,
                      String P2_7, String P2_8, String P2_9, String P2_10, int P2_11, String P2_12) {
        m2_1 = P2_1;
        m2_2 = P2_2;
        m2_3 = P2_3;
        m2_4 = P2_4;
        m2_5 = P2_5;
        m2_6 = P2_6;
        m2_7 = P2_7;
        m2_8 = P2_8;
        m2_9 = P2_9;
        m2_10 = P2_10;
        m2_11 = P2_11;
        m2_12 = P2_12;
    }

    public String getP2_1() {
        return m2_1;
    }

    public String getP2_2() {
        return m2_2;
    }

    public Map<Integer, String> getP2_3() {
        return m2_3;
    }

    public String getP2_4() {
        return m2_4;
    }

    public String getP2_5() {
        return m2_5;
    }

    public String getP2_6() {
        return m2_6;
    }

    public String getP2_7() {
        return m2_7;
    }

    public String getP2_8() {
        return m2_8;
    }

    public String getP2_9() {
        return m2_9;
    }

    public String getP2_10() {
        return m2_10;
    }

    /**
     * Returns 0 until setp2 has run, the default for an int field.
     */
    public int getP2_11() {
        return m2_11;
    }

    public String getP2_12() {
        return m2_12;
    }
}
