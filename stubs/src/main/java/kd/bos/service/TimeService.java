// Stand-in for the platform's time service that a filter builder uses for time compare types.
package kd.bos.service;

public class TimeService {
}
