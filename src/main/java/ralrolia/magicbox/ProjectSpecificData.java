/*
 * Supplies the app's drawable resource fields to ClientProject by reflecting on R.drawable.
 */
package ralrolia.magicbox;

import java.lang.reflect.Field;

import fentenix.core.ClientProject;

class ProjectSpecificData extends ClientProject {

    @Override
    public Field[] getDrawableFields() {
        return R.drawable.class.getFields();
    }

}
