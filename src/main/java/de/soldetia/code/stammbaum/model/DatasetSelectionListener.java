package de.soldetia.code.stammbaum.model;

/**
 * Callback when a dataset is selected
 *
 * @param <T> concrete dataset type
 */
public interface DatasetSelectionListener<T extends Dataset<T>> {

  /**
   * Called with the selected concrete Dataset.
   *
   * @param dataset the selected dataset reference
   */
  void onSelected(T dataset);

}
