/*
 * Checked exception holding the name of a container that could not be found; the same name is used
 * as the exception message and is shown by toString.
 */
package com.gu.utils.genericlogger;

public class NoContainerFoundException extends Exception {
    private String containerName;


    public NoContainerFoundException(String containerName) {
        super(containerName);
        this.containerName = containerName;
    }

    public String getContainerName() {
        return containerName;
    }

    @Override
    public String toString() {
        return new StringBuilder("NoContainerFoundException{").append("containerName='").append(containerName).append('\'').append("}").toString();
    }
}
