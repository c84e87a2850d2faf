// Stand-in for the platform's message level: an error stops the operation, information does not.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info, Error
}
