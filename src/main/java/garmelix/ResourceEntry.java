/*
 * Mutable record of a resource's name, path, label and description. The constructor's category
 * argument is stored in priority.
 */
package garmelix;

public final class ResourceEntry {

    public ResourceEntry(String name, String path, String label, String description, byte category) {
        this.name = name;
        this.path = path;
        this.label = label;
        this.description = description;
        priority = category;
    }

    public String name;
    public String path;
    public String label;
    public String description;
    public byte priority;
}
