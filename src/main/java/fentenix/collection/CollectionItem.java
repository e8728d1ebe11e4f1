/*
 * Holds one collection entry, read from a "game" XML element by Simple XML, where unknown elements
 * are ignored and only avatar and id are required. The type defaults to item, and isFolder
 * compares it with folder. avatarID has no annotation, so it stays -1 unless the first constructor
 * sets it.
 */
package fentenix.collection;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "game",strict = false)
public class CollectionItem {

    private int avatarID = -1;
    @Element(name = "avatar")
    public String avatar;
    @Element(name = "description",required = false)
    public String description;

    @Element(name = "id")
    public String ID;
    @Element(name="type",required = false)
    public CollectionItemType type = CollectionItemType.item;

    public int tag;
    public Object oTag;

    public boolean isChecked = false;

    public CollectionItem(int avatarID,String avatar,String description){

        this.avatarID = avatarID;
        this.avatar = avatar;
        this.description = description;
    }

    public CollectionItem(String avatar,String description,String ID){

        avatarID = -1;
        this.avatar = avatar;
        // A null description is stored as an empty string here, while the other constructors keep
        // whatever they are given.
        this.description = description==null?"":description;
        this.ID = ID;

    }

    public CollectionItem(){

    }

    public void setAvatar(String avatar){
        this.avatar = avatar;
    }

    public String getAvatar(){
        return avatar;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public String getDescription(){
        return this.description;
    }

    public String getID(){return this.ID;}

    public int getAvatarID(){
        return this.avatarID;
    }

    public boolean isFolder(){
        return type== CollectionItemType.folder;
    }
}
