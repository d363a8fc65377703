package items;

import java.io.Serializable;

/**
 * The user record kept under Users/ in the user store. Bean-style (no-arg constructor, getters and
 * setters) so the store can write and read it by property name. vipAt and registerAt are times in
 * milliseconds.
 */
public class UserItem implements Serializable {

    /**
     * The store maps by bean property, so isGl and isVip give the keys "gl" and "vip". Renaming a
     * getter renames the stored key.
     */
    private String name;
    private String email;
    private String gender;
    private boolean gl;
    private boolean vip;
    /**
     * vipAt stays 0 while the user has never been VIP, as sign-up writes it.
     */
    private long vipAt;
    private long registerAt;
    private String kosher;
    /**
     * At sign-up this is MainActivity.currentVersion, the version the user registered with.
     */
    private int version;

    public UserItem() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public boolean isGl() {
        return gl;
    }

    public void setGl(boolean gl) {
        this.gl = gl;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public long getVipAt() {
        return vipAt;
    }

    public void setVipAt(long vipAt) {
        this.vipAt = vipAt;
    }

    public long getRegisterAt() {
        return registerAt;
    }

    public void setRegisterAt(long registerAt) {
        this.registerAt = registerAt;
    }

    public String getKosher() {
        return kosher;
    }

    public void setKosher(String kosher) {
        this.kosher = kosher;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
