package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * A converter of numbers whose logical values go in steps.
 */
public interface INumberTypeConverter extends ITypeConverter {

    /**
     * @return the logical value of one physical step
     */
    double getStepGranularity();
}
