package ralrolia.magicbox;

/**
 * Callback that receives the edited configuration script text on save.
 */
interface EditDosBoxConfigListener {
    void onSave(String script);
}
