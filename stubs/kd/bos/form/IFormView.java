/*
 * Stand-in for the business platform's form view; the host program hands one to each plug-in.
 */
package kd.bos.form;

public interface IFormView {

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showForm(FormShowParameter parameter);
}
