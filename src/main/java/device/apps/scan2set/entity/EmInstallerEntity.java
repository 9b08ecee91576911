/*
 * Wraps a single EmEntity that is set at construction and can be replaced later; a null value is
 * stored as given.
 */
package device.apps.scan2set.entity;

public class EmInstallerEntity {

    private EmEntity em;

    public EmInstallerEntity(EmEntity em) {
        this.em = em;
    }

    public EmEntity getEm() {
        return em;
    }

    public void setEm(EmEntity em) {
        this.em = em;
    }
}
