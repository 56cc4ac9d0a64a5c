/*
 * Holds eight independent boolean flags, all false until set; each has a setter, but only flagG
 * and flagH can be read back.
 */
package callenia.music.id3;

public class TagFlags {

    /**
     * Flags change only through their setters, and nothing in the class links one flag to another.
     */
    private boolean flagA = false;
    private boolean flagB = false;
    private boolean flagC = false;
    private boolean flagD = false;
    private boolean flagE = false;
    private boolean flagF = false;
    private boolean flagG = false;
    private boolean flagH = false;

    public void setFlagA(boolean flagA) {
        this.flagA = flagA;
    }

    public boolean getFlagG() {
        return flagG;
    }

    public void setFlagB(boolean flagB) {
        this.flagB = flagB;
    }

    public boolean getFlagH() {
        return flagH;
    }

    public void setFlagC(boolean flagC) {
        this.flagC = flagC;
    }

    public void setFlagD(boolean flagD) {
        this.flagD = flagD;
    }

    public void setFlagE(boolean flagE) {
        this.flagE = flagE;
    }

    public void setFlagF(boolean flagF) {
        this.flagF = flagF;
    }

    public void setFlagG(boolean flagG) {
        this.flagG = flagG;
    }

    public void setFlagH(boolean flagH) {
        this.flagH = flagH;
    }
}
