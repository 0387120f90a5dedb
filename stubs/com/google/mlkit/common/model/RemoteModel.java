/*
 * Stand-in for com.google.mlkit.common.model.RemoteModel (ML Kit is not available in this build):
 * the base of downloadable models, here named only by the model's language.
 */
package com.google.mlkit.common.model;

public abstract class RemoteModel {
    private final String modelName;

    protected RemoteModel(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }
}
